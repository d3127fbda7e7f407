/*
 * Collects device identity and environment data: a SHA-256 hex key derived from a MAC address,
 * telephony and locale fields bundled into a DeviceInfo, the first non-loopback IPv4 address, the
 * Wi-Fi MAC address, and tablet or Wi-Fi checks. getDeviceInfo calls isTablet and isWifiEnabled to
 * fill its result. Every method is static and keeps no state between calls. getMacAddress may
 * switch Wi-Fi on and back off, and can block its caller for about ten seconds.
 */
package net.zalvovan.m.billing.raven.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Locale;

public class DeviceManager {
	/**
	 * Appends a fixed suffix to the MAC address, hashes the UTF-8 bytes with SHA-256 and returns
	 * the 32-byte digest as 64 lowercase hex characters. The context argument is not used, and
	 * null is returned if the algorithm or charset is unavailable.
	 */
	public static String generateDeviceKey( Context context, String macAddress) throws InvalidParameterException, NullPointerException {
		if ( null == macAddress ) {
			throw new NullPointerException( "'macAddress' is null. checking your parameter." );
		}
		if ( true ==  macAddress.equals("")) {
			throw new InvalidParameterException( "'macAddress' is invalid. checking your parameter." );
		}
		
		String sha256Key = macAddress + "ZalvovanMobileHashKeyGenerate";
		
		byte[] hashValue = null;
		try {
			MessageDigest digest = MessageDigest.getInstance ("SHA-256");
			hashValue = digest.digest (sha256Key.getBytes ("UTF-8"));
		} catch ( NoSuchAlgorithmException e ) {
			e.printStackTrace();
			return null;
		} catch ( UnsupportedEncodingException e ) {
			e.printStackTrace();
			return null;
		}
		
        StringBuffer generated = new StringBuffer();  
        for ( int idx = 0; idx < hashValue.length; idx++ ) {
          byte value = hashValue[idx];
          // Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair: byte
          // -1 gives 255+256=511, "1ff", then "ff"; byte 5 gives 261, "105", then "05".
          generated.append( Integer.toString( (value&0xff) + 0x100, 16 ).substring( 1 ) );
        }
		return generated.toString();
	}
	
	/**
	 * The six telephony fields stay empty strings unless the device is below Android M or
	 * READ_PHONE_STATE is granted. If a TelephonyManager call throws, fields read before it keep
	 * their values and the rest stay empty.
	 */
	public static DeviceInfo getDeviceInfo(Context context)
	{
		String deviceUdid = "";
		String firmwareVersion = "";
		String simOperatorName = "";
		String networkOperatorName = "";
		String simContryIso = "";
		String networkContryIso = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            TelephonyManager tm = null;
            try
            {
                tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                deviceUdid = tm.getDeviceId();
                firmwareVersion = tm.getDeviceSoftwareVersion();
                simOperatorName = tm.getSimOperator();
                networkOperatorName = tm.getNetworkOperatorName();
                simContryIso = tm.getSimCountryIso();
                networkContryIso = tm.getNetworkCountryIso();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

		DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.setDeviceUDID(deviceUdid);
		deviceInfo.setFirmwareVersion(firmwareVersion);
		deviceInfo.setModelName(Build.MODEL);
		deviceInfo.setOsVersion(Build.VERSION.RELEASE);
		deviceInfo.setSimOperatorName(simOperatorName);
		deviceInfo.setNetworkOperatorName(networkOperatorName);
		deviceInfo.setSimContryIso(simContryIso);
		deviceInfo.setNetworkContryIso(networkContryIso);
		deviceInfo.setDeviceLocale(Locale.getDefault().toString());
		// Country and language come from the resource configuration locale, while the locale and
		// culture code come from the default Locale, and the two need not match.
		deviceInfo.setDeviceContry(context.getResources().getConfiguration().locale.getCountry());
		deviceInfo.setDeviceLanguage(context.getResources().getConfiguration().locale.getLanguage());
		deviceInfo.setCultureCode(Locale.getDefault().toString());
		deviceInfo.setTablet(isTablet(context));
		deviceInfo.setWifi(isWifiEnabled(context));
		return deviceInfo;
	}

	public static DeviceInfo getDeviceLocaleInfo(Context context)
	{
		DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.setDeviceLocale(Locale.getDefault().toString());
		deviceInfo.setDeviceContry(context.getResources().getConfiguration().locale.getCountry());
		deviceInfo.setDeviceLanguage(context.getResources().getConfiguration().locale.getLanguage());
		deviceInfo.setCultureCode(Locale.getDefault().toString());
		return deviceInfo;
	}
	
	public static String getLocalIpAddress() {  
	    try {  
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {  
	            NetworkInterface intf = en.nextElement();  
	            for (Enumeration<InetAddress> enumIpAddr = intf  
	                    .getInetAddresses(); enumIpAddr.hasMoreElements();) {  
	                InetAddress ipAddress = enumIpAddr.nextElement();
	                if(!ipAddress.isLoopbackAddress() && ipAddress instanceof Inet4Address){
	                	return ipAddress.getHostAddress();
				}
	            }  
	        }  
	    } catch (SocketException ex) {  
	    	ex.printStackTrace();  
	    }
	    return "0.0.0.0";  
	}

	/**
	 * If the connection info gives a null or empty MAC, this turns Wi-Fi on when it was off and
	 * polls every 100 ms for up to about ten seconds. It then switches Wi-Fi back off only if this
	 * method enabled it. The calling thread is blocked while polling. Both null and empty map to
	 * null on return.
	 */
	public static String getMacAddress( Context context ) {
		
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String macAddress = wifiInfo.getMacAddress();
		
		long currentTime = System.currentTimeMillis();
		if ( null == macAddress || true == macAddress.equals("")) {
			boolean isWiFiTurnOn = false;
			if ( false == wifiManager.isWifiEnabled() ) {
				isWiFiTurnOn = true;
				wifiManager.setWifiEnabled( true );
			}
			
			while( null == macAddress || true == macAddress.equals("") ) {
				wifiInfo = wifiManager.getConnectionInfo();
				macAddress = wifiInfo.getMacAddress();
				long compareTime = System.currentTimeMillis();
				if ( (compareTime - currentTime) > (10*1000) ) {
					break;
				}
				SystemClock.sleep( 100 ); 
			}
			
			if ( isWiFiTurnOn == true ) {
				wifiManager.setWifiEnabled( false );
			}
		}
		
		if ( null == macAddress ) {
			return null;
		}
		
		if ( true == macAddress.equals("")) {
			return null;
		} 
		
		return macAddress;
	}

    /**
     * Counts a device as a tablet when it has no phone radio (PHONE_TYPE_NONE). On Android M and
     * later without READ_PHONE_STATE, it answers true without checking.
     */
    public static boolean isTablet(Context context)
    {
        boolean isTablet = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            isTablet = true;
        else
            isTablet = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;

        return isTablet;
    }

	/**
	 * True only for an XLARGE screen layout whose density is medium, high or extra-high. When the
	 * screen is XLARGE the context must be an Activity, because it is cast to reach the
	 * WindowManager; other screens return false before the cast.
	 */
	public static boolean isTabletDevice(Context context) {
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		if (xlarge) {
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager windowManager = ((Activity)context).getWindowManager();
			windowManager.getDefaultDisplay().getMetrics( metrics );

			if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM || metrics.densityDpi == DisplayMetrics.DENSITY_HIGH || metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM || metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
				return true; 
			}
		}
		return false;
	}

	/**
	 * Any exception leaves the default, so an unreadable Wi-Fi service reports false.
	 */
	public static boolean isWifiEnabled(Context context)
	{
		boolean isWifiEnabled = false;
		try {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			isWifiEnabled = wifiManager.isWifiEnabled();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isWifiEnabled;
	}
}
