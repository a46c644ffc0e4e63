package com.draviria.ads;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Small device helpers. */
public class Utility {

	private static final String TAG = Utility.class.getName();

	public static int deviceWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int deviceHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static float dpToPxNew(Context context, int dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/** Shows a short toast on the UI thread. */
	public static void toastMsg(final Activity activity, final String message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** The image stored at path; null when there is none. */
	public static Bitmap getBitMapFromFile(String path) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}

	/** value URL-encoded as UTF-8 (null as "null"), for the backend's query strings. */
	public static String encode(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}

	public static String getCurrentPkgName(Context context) {
		return context.getPackageName();
	}

	/** The ANDROID_ID; "" when the device has none. */
	public static String getDeviceId(Context context) {
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return deviceId == null ? "" : deviceId;
	}

	/** The first account name that is an email address; "" when there is none or accounts may not be read. */
	public static String getPrimaryEmailAddress(Context context) {
		try {
			for (Account account : AccountManager.get(context).getAccounts()) {
				if (account.name != null && Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
					return account.name;
				}
			}
		} catch (SecurityException e) {
			if (AdConfig.DEBUG) Log.d(TAG, "no permission to read the accounts: " + e.getMessage());
		}
		return "";
	}
}
