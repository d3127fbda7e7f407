/*
 * Reads device facts for crash reports: country and carrier from the TelephonyManager, and maker,
 * brand, device and ABIs from Build.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Device facts for reports, read from the telephony service and the build.
 */
final class DeviceInfoUtil {

    private DeviceInfoUtil() {
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** The SIM's country, else the network's, upper case; null when neither is known. */
    static String getCountry(Context context) {
        // A context without a telephony service gives null here, so both country and carrier come
        // back null.
        TelephonyManager tm = telephony(context);
        if (tm == null) {
            return null;
        }
        String country = tm.getSimCountryIso();
        if (TextUtils.isEmpty(country)) {
            country = tm.getNetworkCountryIso();
        }
        // For example, SIM ISO "kr" gives "KR". An empty SIM ISO falls back to the network's, and
        // empty both give null. Locale.ENGLISH keeps the upper-casing independent of the device's
        // locale.
        return TextUtils.isEmpty(country) ? null : country.toUpperCase(Locale.ENGLISH);
    }

    static String getCarrierName(Context context) {
        TelephonyManager tm = telephony(context);
        return tm == null ? null : tm.getNetworkOperatorName();
    }

    static String getDeviceInfoExtra(Context context) {
        // Fields are joined with semicolons and ABIs with commas, e.g.
        // "abi=arm64-v8a,armeabi-v7a".
        return "manufacturer=" + Build.MANUFACTURER + ";brand=" + Build.BRAND + ";device=" + Build.DEVICE
                + ";abi=" + TextUtils.join(",", Build.SUPPORTED_ABIS);
    }
}
