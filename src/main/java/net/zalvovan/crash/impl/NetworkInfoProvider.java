/*
 * Singleton that, after init with a Context, sorts the active connection into one of the string
 * constants and keeps the SIM operator's MCC and MNC in an AppVersion object. The holder idiom
 * creates the single instance on the first getInstance call. If init never ran, or
 * ACCESS_NETWORK_STATE is not granted, getNetworkType returns "unknown". The carrier then keeps
 * placeholder codes, or stays null if init never ran.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

class NetworkInfoProvider {
    public static final String NETWORK_DISCONNECTED = "disconnected";
    public static final String NETWORK_UNKNOWN = "unknown";
    public static final String NETWORK_2G = "2g";
    public static final String NETWORK_3G = "3g";
    public static final String NETWORK_LTE = "lte";
    public static final String NETWORK_WIFI = "wifi";

    private Context context;
    private PackageManager packageManager;
    private ConnectivityManager connectivityManager;
    private TelephonyManager telephonyManager;
    private boolean hasTelephony = false;
    /**
     * Holds the MCC and MNC in an AppVersion; null until init runs with a non-null Context.
     */
    private AppVersion carrier;


    public static NetworkInfoProvider getInstance(){
        return NetworkInfoProviderHolder.INSTANCE;
    }

    /**
     * Holder idiom: the instance is built when this class is first loaded, on the first
     * getInstance call, and the JVM does that once.
     */
    private static class NetworkInfoProviderHolder {
        static final NetworkInfoProvider INSTANCE = new NetworkInfoProvider();
    }


    /**
     * A null context returns and leaves earlier state as it was; each call with a context builds a
     * new carrier object.
     */
    public void init(final Context context) {
        if(context == null ) {
            return;
        }

        this.context = context;
        this.packageManager = context.getPackageManager();
        this.carrier = new AppVersion();

        // These placeholder codes stay when the permission is missing, the device lacks telephony,
        // or the operator string is empty.
        this.carrier.setMcc("000");
        this.carrier.setMnc("00");

        String packageName = context.getPackageName();
        // The managers are fetched only when ACCESS_NETWORK_STATE is granted; without it
        // connectivityManager stays null and getNetworkType answers unknown.
        int hasPermission = packageManager.checkPermission("android.permission.ACCESS_NETWORK_STATE",packageName );

        if (hasPermission == PackageManager.PERMISSION_GRANTED ) {
            connectivityManager = (ConnectivityManager)context.getSystemService(
                        Context.CONNECTIVITY_SERVICE);
            telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            packageManager = context.getPackageManager();
            hasTelephony = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            String networkOperator = telephonyManager.getNetworkOperator();

            if(!TextUtils.isEmpty(networkOperator) && hasTelephony ) {
                // The first three digits of the operator string are the MCC and the rest the MNC,
                // e.g. "310260" splits into "310" and "260".
                String mcc = networkOperator.substring(0, 3);
                String mnc = networkOperator.substring(3);

                carrier.setMcc(mcc);
                carrier.setMnc(mnc);
            }
        }

    }

    /**
     * The checks run in order. No init or no manager gives unknown, and no active network gives
     * disconnected. Mobile connections are then graded by subtype and Wi-Fi gives wifi; any other
     * transport, such as Ethernet, stays unknown.
     */
    public String getNetworkType() {
        if(context == null) {
            return NETWORK_UNKNOWN;
        }

        String networkTypeResult = NETWORK_UNKNOWN;

        if( connectivityManager == null ) {
            return NETWORK_UNKNOWN;
        }

        if( connectivityManager.getActiveNetworkInfo() == null) {
            return NETWORK_DISCONNECTED;
        }

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if( activeNetworkInfo == null ) {
            return NETWORK_UNKNOWN;
        }

        int networkType = activeNetworkInfo.getType();
        if (networkType == ConnectivityManager.TYPE_MOBILE) {
            // Subtypes not listed here, such as 5G NR, fall to unknown.
            switch(activeNetworkInfo.getSubtype()){
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    networkTypeResult = NETWORK_2G;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    networkTypeResult = NETWORK_3G;
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    networkTypeResult = NETWORK_LTE;
                    break;
                default:
                    networkTypeResult = NETWORK_UNKNOWN;
            }
        }
        else if (ConnectivityManager.TYPE_WIFI == networkType) {
            networkTypeResult = NETWORK_WIFI;
        }
        return networkTypeResult;
    }

    public AppVersion getCarrier() {
        return carrier;
    }


}
