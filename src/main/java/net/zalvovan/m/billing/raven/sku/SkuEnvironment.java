/*
 * Builds the SKU product-list URL. A host from app metadata takes priority; otherwise the IAP zone
 * picks a dev or release host, and an unknown zone sets an error flag instead. The constructor
 * does this work, and the getters read static state that all instances share.
 */
package net.zalvovan.m.billing.raven.sku;

import android.content.Context;

import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.refer.IAP;

public class SkuEnvironment {

	private static final String TAG = "SkuManager";
	
	private static final String SKU_HOST_META_KEY = "net.zalvovan.m.billing.raven.sku.host";

	private static final String SKU_HOST__DEV = "sku-dev.example";

	private static final String SKU_HOST__REL = "sku.example";
	private static final String SKU_URL = "/product/product_list_select";

	private static Context mContext = null;
	
	private static String mSkuURL;
	
	private static boolean isError = false;

	public SkuEnvironment(Context context) {
		mContext = context;
		setHostInfo(context);
	}

	private void setHostInfo(Context context) {
		String host = null;

		host = Utility.getMetaData(context, SKU_HOST_META_KEY);

		// With a metadata host present, the zone is never consulted.
		if (host == null) {
			String zone = IAP.getZone(); 
			if (zone.toLowerCase().equalsIgnoreCase("dev")) {
				host = SKU_HOST__DEV;
			} else if (zone.equalsIgnoreCase("real")) {
				host = SKU_HOST__REL;
			}
	    else {
        // The flag is static and only ever set to true, so later instances also report an error
        // and leave the URL unchanged.
        isError = true;
        IAP.logIAP(TAG, "SKU Environment Unknown Error : " + zone);
	    }
		}

		if (!isError()) {
		  mSkuURL = "https://" + host + SKU_URL;
		  IAP.logIAP(TAG, "SKU Environment : " + host);
	  }
	}

	/**
	 * Null until some instance resolves a host without an error.
	 */
	public String getSkuListUrl() {
		return mSkuURL;
	}
	
	public boolean isError() {
	  return isError;
	}
}
