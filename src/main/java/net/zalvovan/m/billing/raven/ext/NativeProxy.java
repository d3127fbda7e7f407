/*
 * Static entry points that Unity can call without an instance; each one forwards its arguments
 * unchanged to a single shared NativeIAP. get() creates one NativeProxy on first use and keeps it
 * in theInstance. checkNativeIAP then gives that proxy a NativeIAP if it has none. Every public
 * method goes through checkNativeIAP before delegating, so the same NativeIAP serves all calls.
 */
package net.zalvovan.m.billing.raven.ext;

import android.app.Activity;

public class NativeProxy extends Activity {
	private static final String TAG = "NativeProxy";

	/**
	 * Created by get() on first use and reused afterwards, together with the NativeIAP it holds.
	 */
	static NativeProxy theInstance;

	private NativeIAP nativeIAP = null;

	public static void antiFraud(final Activity activity, String recvMsg, final String objectName, final String callback)
	{
		checkNativeIAP().nativeIAP.antiFraud(activity, recvMsg, objectName, callback);
	}
	
	/**
	 * Makes sure the proxy and its NativeIAP both exist before forwarding. get() creates the proxy
	 * when it is absent, so the null branch does not run through get().
	 */
	private static NativeProxy checkNativeIAP() {
		NativeProxy proxy = get();
		if(proxy == null)
		{
			return null;
		}
		if(proxy.nativeIAP == null)
		{
			proxy.nativeIAP = new NativeIAP();
		}
		return proxy;
	}
	
	public static void consumeItems(final Activity activity, String recvMsg, final String objectName, final String callback)
	{
		checkNativeIAP().nativeIAP.consumeItems(activity, recvMsg, objectName, callback);
	}

	public static void createIAP(String key, boolean sandbox, final String objectName, final String callback)
	{
		checkNativeIAP().nativeIAP.createIAP(key, sandbox, objectName, callback);
	}
	
	/**
	 * Lazy creation with new, so the instance serves only as a holder for the shared NativeIAP.
	 */
	private static NativeProxy get() {
		if(theInstance == null) {
			theInstance = new NativeProxy();
		}
		return theInstance;
	}
	
	public static void getRemainTransactions(final Activity activity, final String objectName, final String callback)
	{
		checkNativeIAP().nativeIAP.getRemainTransactions(activity, objectName, callback);
	}

	public static void getVersion(final String objectName, final String callback)
	{
		NativeProxy proxy = checkNativeIAP();
		// Unlike the other entry points, getVersion also prints the call to standard output before
		// forwarding.
		System.out.println("called android getVersion!!! " + objectName +" , "+callback);
		proxy.nativeIAP.getVersion(objectName, callback);
	}
	
	public static void purchase(final Activity activity, String recvMsg, final String objectName, final String callback)
	{
		checkNativeIAP().nativeIAP.purchase(activity, recvMsg, objectName, callback);
	}
		
	public static void setNmsLogUrl(String url)
	{
		checkNativeIAP().nativeIAP.setNmsLogUrl(url);
	}

	public static void setUseNmsLog(boolean useNmsLog) 
	{
		checkNativeIAP().nativeIAP.setUseNmsLog(useNmsLog);
	}

	public static void setUseSkuAlert(boolean useSkuAlert)
	{
		checkNativeIAP().nativeIAP.setUseSkuAlert(useSkuAlert);
	}

	public static void setZone(String zone) 
	{
		checkNativeIAP().nativeIAP.setZone(zone);
	}	
	
	public static void skuList(final Activity activity, String recvMsg, final String objectName, final String callback)
	{
		checkNativeIAP().nativeIAP.skuList(activity, recvMsg, objectName, callback);
	}
}
