package net.zalvovan.m.billing.raven.sku;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one SKU manager per key and keeps it until the key is released, so a key that is
 * still in use can be told apart.
 */
public class SkuManagerFactory {
	private static final Map<String, SkuManager> managers = new HashMap<String, SkuManager>();

	public static synchronized boolean containKey(String key) {
		return managers.containsKey(key);
	}

	public static synchronized SkuManager getInstance(Context context, String key) {
		SkuManager manager = managers.get(key);
		if (manager == null) {
			manager = new SkuManager(context);
			managers.put(key, manager);
		}
		return manager;
	}

	public static synchronized void release(String key) {
		managers.remove(key);
	}
}
