/*
 * Caches a SKU list for each store type in SharedPreferences, using the store type as the name
 * passed to PreferencesManager.create. saveSkuList wraps JSON array text into an object under
 * "list" and stores that object's text under "skulist". isSkuList and loadSkuList read it back
 * through loadSkuArray. Both the preference read and the preference write are synchronized on the
 * class, while parsing and building the JSON happen outside the lock.
 */
package net.zalvovan.m.billing.raven.internal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.helper.PreferencesManager;
import net.zalvovan.m.billing.raven.refer.IAPSku;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheManager {
    /**
     * LIST is the key inside the stored JSON object; SKULIST is the preference key that holds that
     * object's text.
     */
    public static final String LIST = "list";
    public static final String SKULIST = "skulist";

    public static final String TAG = "CacheManager";

    /**
     * Preference를 생성한다.
     */
    private static SharedPreferences createPreference(Context context,
            String storeType) {
        return PreferencesManager.create(context,
                storeType);
    }

    /**
     * 저장된 스토어 정보가 있는지 확인한다.
     */
    public static boolean isSkuList(Context context, String storeType) {
        JSONArray jArray = loadSkuArray(context, storeType);

        // True even for a stored empty array; false when nothing is stored or the stored text
        // cannot be parsed.
        return (jArray != null);
    }

    /**
     * Preference에 저장된 SkuList를 JSONArray로 저장된 것을 불러온다.
     */
    private static JSONArray loadSkuArray(Context context, String storeType) {
        String content = null;

        // Only the preference read is locked; parsing runs afterwards on the local string.
        synchronized (CacheManager.class) {
            SharedPreferences pref = createPreference(context, storeType);
            content = pref.getString(SKULIST, "");
        }

        // A missing key returns the default, which is treated as no cache.
        if (content.length() == 0)
            return null;

        JSONObject skuList = null;
		try {
			skuList = new JSONObject(content);
			// getJSONArray throws when "list" is missing or is not an array, and that case also
			// returns null.
			return skuList.getJSONArray(LIST);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
    }

    /**
     * Preference에 저장된 SkuList를 불러온다.
     */
    public static List<IAPSku> loadSkuList(Context context, String storeType) {
        List<IAPSku> skuList = null;

        try {
            // If nothing is cached, the result is an empty list; if any element fails to parse,
            // the whole list is dropped and null is returned.
            skuList = new ArrayList<IAPSku>();
            JSONArray jSkulList = loadSkuArray(context, storeType);
            if (jSkulList != null) {
                for (int i = 0; i < jSkulList.length(); i++) {
                    JSONObject jSku = jSkulList.getJSONObject(i);

                    IAPSku sku = new IAPSku(jSku);
                    skuList.add(sku);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();

            return null;
        }

        return skuList;
    }

    /**
     * SharedPreference에 SkuList를 저장하낟.
     */
    public static void saveSkuList(Context context, String storeType,
            String content) {
        // A null context or null content leaves the cache unchanged.
        if (context == null)
            return;
        if (content == null)
            return;

        JSONObject skulist = new JSONObject();

        try { 
            // content must be JSON array text, otherwise nothing is written and the old cache
            // stays; for example, "[{...}]" is stored as {"list":[{...}]}.
            skulist.put(LIST, new JSONArray(content));
        } catch (JSONException e1) {
            e1.printStackTrace();
            
            return;
        }

        String value = skulist.toString();
        synchronized (CacheManager.class) {
            SharedPreferences pref = createPreference(context, storeType);
            SharedPreferences.Editor edit = pref.edit();
            edit.putString(SKULIST, value);
            // commit writes synchronously before the lock is released.
            edit.commit();
        }
    }

}
