package com.draviria.ads.suppliers;

/**
 * @hide
 * 
 */
public enum AdType {

	/**
	 * 5th digit set in eligible field indicates the presence of interstitial
	 * key
	 */
	INTERSTITIAL(5,
			"5th digit set in eligible field indicates the presence of interstitial key"),

	/**
	 * 6th digit set in eligible field indicates the presence of banner key
	 */
	BANNER(6,
			"6th digit set in eligible field indicates the presence of banner key"),

	/**
	 * 7th digit set in eligible field indicates the presence of square key
	 */
	SQUARE(7,
			"7th digit set in eligible field indicates the presence of square key");

	private int id;

	private String desc;

	private AdType(int id, String description) {
		this.id = id;
		this.desc = description;
	}

	public int getValue() {
		return id;
	}
}
