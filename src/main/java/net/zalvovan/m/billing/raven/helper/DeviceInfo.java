/*
 * Collects device facts into one JSON object through a setter per field, each under a fixed key.
 * getJSONObject hands out a copy, so callers can add their own fields while the shared object
 * stays as the setters left it.
 */
package net.zalvovan.m.billing.raven.helper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device facts that the NMS logs carry. getJSONObject gives a new object each time, so each
 * log entry can add its own fields.
 */
public class DeviceInfo {
	private final JSONObject info = new JSONObject();

	/**
	 * A null value is stored as "" so the key still appears in every copy; calling a setter again
	 * overwrites the earlier value under the same key.
	 */
	private void set(String key, Object value) {
		try {
			info.put(key, value == null ? "" : value);
		} catch (JSONException e) {
			// Values here are strings or booleans, so this path is not normally reached; if it is,
			// the key keeps its previous value or stays absent.
			e.printStackTrace();
		}
	}

	public JSONObject getJSONObject() throws JSONException {
		// The copy is made by writing the object to text and parsing it back, so it shares nothing
		// with info.
		return new JSONObject(info.toString());
	}

	public void setCultureCode(String cultureCode) {
		set("cultureCode", cultureCode);
	}

	public void setDeviceContry(String deviceContry) {
		set("deviceCountry", deviceContry);
	}

	public void setDeviceLanguage(String deviceLanguage) {
		set("deviceLanguage", deviceLanguage);
	}

	public void setDeviceLocale(String deviceLocale) {
		set("deviceLocale", deviceLocale);
	}

	public void setDeviceUDID(String deviceUDID) {
		set("deviceUDID", deviceUDID);
	}

	public void setFirmwareVersion(String firmwareVersion) {
		set("firmwareVersion", firmwareVersion);
	}

	public void setModelName(String modelName) {
		set("modelName", modelName);
	}

	public void setNetworkContryIso(String networkContryIso) {
		set("networkCountryIso", networkContryIso);
	}

	public void setNetworkOperatorName(String networkOperatorName) {
		set("networkOperatorName", networkOperatorName);
	}

	public void setOsVersion(String osVersion) {
		set("osVersion", osVersion);
	}

	public void setSimContryIso(String simContryIso) {
		set("simCountryIso", simContryIso);
	}

	public void setSimOperatorName(String simOperatorName) {
		set("simOperatorName", simOperatorName);
	}

	/**
	 * Both flags are stored as JSON booleans, not as strings.
	 */
	public void setTablet(boolean tablet) {
		set("isTablet", tablet);
	}

	public void setWifi(boolean wifi) {
		set("isWifi", wifi);
	}
}
