package com.draviria.ads.backend;

/** Digit arithmetic on the eligibility values; digit n counts from the right, n = 1 is the units digit. */
public class Utilities {

	/** The nth digit of number written in base; null for null. */
	public static Integer getNthDigit(Integer number, int base, int n) {
		if (number == null) {
			return null;
		}
		int value = Math.abs(number);
		for (int i = 1; i < n; i++) {
			value /= base;
		}
		return value % base;
	}

	/** number (base 10) with its nth digit replaced by digit. */
	public static int replaceNthDigit(int number, int n, int digit) {
		if (number < 0) {
			return -replaceNthDigit(-number, n, digit);
		}
		int place = 1;
		for (int i = 1; i < n; i++) {
			place *= 10;
		}
		int current = (number / place) % 10;
		return number + (digit - current) * place;
	}
}
