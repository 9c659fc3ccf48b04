/*
 * Reads device, locale, telephony, display and storage facts from Android system services for the
 * rest of the app. Phone numbers go through libphonenumber: getPhoneNumber reads the SIM line
 * number and converts it to national digits, using the region from getCountryCode. getCountryCode
 * falls back from network country to SIM country to the default locale. The screen and wake
 * helpers wrap PowerManager, and the display helpers share one DisplayMetrics lookup.
 */
package com.calnotro.mobile.common.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.calnotro.mobile.R;

import java.util.Locale;
import java.util.UUID;

public class DeviceUtils {

	public static String generateDeviceId(Context context) {
		String uniqueId = null;

		TelephonyManager tManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (tManager != null) {
			uniqueId = tManager.getDeviceId();
		}

		// The telephony ID is replaced by Settings.Secure.ANDROID_ID when it is empty or equals
		// the fifteen-zero string.
		if (TextUtils.isEmpty(uniqueId) || "000000000000000".equals(uniqueId)) {
			uniqueId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}

		return uniqueId;
	}
	
	public static String generateUniqueId()
	{
		return UUID.randomUUID().toString();
	}

	public static String getCountryCode(Context context) {
		String country_code = null;
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		country_code = tm.getNetworkCountryIso();

		if (TextUtils.isEmpty(country_code)) {
			country_code = tm.getSimCountryIso();
		}

		if (TextUtils.isEmpty(country_code)) {
			Locale locale = Locale.getDefault();
			country_code = locale.getCountry();
		}

		// Upper-casing in Locale.US keeps the result independent of the device locale, whose case
		// rules differ for some letters.
		return country_code.toUpperCase(Locale.US);
	}

	public static String getCountryPrefix(Context context) {
		String code = getCountryCode(context);
		return getCountryPrefix(context, code);
	}

	public static String getCountryPrefix(Context context, String country) {
		String ret = "";

		String[] countries = context.getResources().getStringArray(
				R.array.CountryCodes);
		// Each array entry is "prefix,ISO code"; the code is trimmed and compared
		// case-insensitively, so an entry "1,US" matched against "us" yields "1". With no match
		// the result is an empty string.
		for (String c : countries) {
			String[] items = c.split(",");
			String code = items[1].trim();
			if (code.equalsIgnoreCase(country)) {
				ret = items[0];
				break;
			}
		}

		return ret;
	}

	public static Locale getLocale(Context context) {
		return context.getResources().getConfiguration().locale;
	}

	public static String getLanguage(Context context) {
		return getLocale(context).getLanguage();
	}

	public static String getPhoneNumber(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String number = tm.getLine1Number();
		number = DeviceUtils.getLocalPhoneNumber(context, number);
		return number;
	}

	/*
	 * Retrieves the device type name
	 */
	public static String getDeviceType() {
		// Falls back from DEVICE to MODEL to PRODUCT whenever a value is empty.
		String result = Build.DEVICE;
		if (TextUtils.isEmpty(result)) {
			result = Build.MODEL;

			if (TextUtils.isEmpty(result)) {
				result = Build.PRODUCT;
			}
		}

		return result;
	}

	/**
	 * Returns global phone number
	 * 
	 * @param context
	 * @param number
	 * @return digits of the phone number in E164 format, empty string if the
	 *         input number is empty, or the input number if parsing fails
	 */
	@SuppressLint("DefaultLocale")
	public static String getGlobalPhoneNumber(Context context, String number,
			String country_code) {
		if (TextUtils.isEmpty(number)) {
			return "";
		}

		String ret = number;

		com.google.i18n.phonenumbers.PhoneNumberUtil phoneUtil = com.google.i18n.phonenumbers.PhoneNumberUtil
				.getInstance();
		com.google.i18n.phonenumbers.Phonenumber.PhoneNumber phone = null;

		try {
			phone = phoneUtil.parseAndKeepRawInput(number, country_code);
		} catch (com.google.i18n.phonenumbers.NumberParseException ex) {
			ex.printStackTrace();
		}

		if (phone != null) {
			// E164 output keeps a leading plus, which normalizeDigitsOnly strips; for example
			// "010-1234-5678" with region "KR" becomes "+821012345678" and then "821012345678". A
			// parse failure returns the input unchanged.
			ret = phoneUtil.format(phone,
					com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.E164);
			ret = phoneUtil.normalizeDigitsOnly(ret);
		}
		return ret;
	}

	/**
	 * Returns local phone number
	 * 
	 * @param context
	 * @param number
	 * @return digits of the phone number in NATIONAL format, or the input
	 *         number if parsing fails
	 */
	@SuppressLint("DefaultLocale")
	public static String getLocalPhoneNumber(Context context, String number) {
		String country_code = DeviceUtils.getCountryCode(context);

		String ret = number;
		com.google.i18n.phonenumbers.PhoneNumberUtil phoneUtil = com.google.i18n.phonenumbers.PhoneNumberUtil
				.getInstance();
		com.google.i18n.phonenumbers.Phonenumber.PhoneNumber phone = null;

		try {
			// Unlike getGlobalPhoneNumber, a parse failure here is silently ignored and the input
			// is returned as given.
			phone = phoneUtil.parse(number, country_code);
		} catch (com.google.i18n.phonenumbers.NumberParseException ex) {

		}

		if (phone != null) {
			// NATIONAL format adds a trunk prefix and separators, which normalizeDigitsOnly
			// reduces to digits; for example "+82 10 1234 5678" with region "KR" gives
			// "010-1234-5678" and then "01012345678".
			ret = phoneUtil.format(phone,
					com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
			ret = phoneUtil.normalizeDigitsOnly(ret);
		}
		return ret;
	}

	public static void wakeUpScreen(Context context, int time_out_second)
			throws Exception {
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		boolean screen_on = pm.isScreenOn();
		if (screen_on == false) {
			// Both wake locks are acquired with this timeout, so they release themselves; 10
			// seconds gives 10000 ms. When the screen is already on, nothing is acquired.
			long msec = time_out_second * 1000;

			// The full lock with ACQUIRE_CAUSES_WAKEUP turns the screen on, ON_AFTER_RELEASE keeps
			// it lit briefly after release, and the partial lock keeps the CPU running for the
			// same span.
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP
					| PowerManager.ON_AFTER_RELEASE, "MyLock");
			wl.acquire(msec);

			PowerManager.WakeLock wl_cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"MyCpuLock");
			wl_cpu.acquire(msec);
		}
	}

	public static boolean isScreenOn(Context context) {
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		return pm.isScreenOn();
	}

	public static String getAppVersion(Context context) {
		String ret = "";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			// Stays an empty string if the package manager cannot find this app's own package.
			ret = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {

		}
		return ret;
	}

	public static DisplayMetrics getDisplaySize(Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		return metrics;
	}

	public static int getDisplayWidth(Context context) {
		DisplayMetrics metrics = getDisplaySize(context);

		return metrics.widthPixels;
	}

	public static int getDisplayHeight(Context context) {
		DisplayMetrics metrics = getDisplaySize(context);

		return metrics.heightPixels;
	}

	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// 160 dpi is the 1:1 baseline, so at 480 dpi 10 dp becomes 30 px; convertPixelsToDp
		// applies the inverse.
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}

	public static long getAvailableSpace() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		// Both factors are widened to long before multiplying, so large volumes do not overflow
		// int.
		long availableSize = (long) stat.getAvailableBlocks()
				* (long) stat.getBlockSize();
		return availableSize;
	}
}
