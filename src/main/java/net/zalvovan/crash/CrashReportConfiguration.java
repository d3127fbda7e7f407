package net.zalvovan.crash;

import android.content.Context;

import net.zalvovan.crash.impl.CrashConfigHolder;

/**
 * Configuration of crash reporting subsystem
 */
public final class CrashReportConfiguration {
	
	/**
	 * CrashReportConfiguration에 대한 constructor.
	 * 
	 * @param context
	 *            Application Context
	 */
    public CrashReportConfiguration(Context context) {
        // Every instance reads and writes the same CrashConfigHolder singleton, so settings made
        // through one configuration object are seen by all others. Each construction calls init on
        // that shared holder again with the given context.
        CrashConfigHolder.getInstance().init(context);
    }

    /**
     * android log 출력 여부를 확인한다.
     * 
     * @return android log 출력 여부
     */
    public boolean isLogging() {
        return CrashConfigHolder.getInstance().isLogging();
    }

    /**
     * android log 출력 여부를 설정한다.
     * 
     * @param logging
     *            출력 여부
     */
    public void setLogging(boolean logging) {
        CrashConfigHolder.getInstance().setLogging(logging);
    }

    /**
     * App Crash를 식별하기 위한 키값을 리턴한다.
     * 
     * @return username
     */
    public String getUsername() {
        return CrashConfigHolder.getInstance().getUsername();
    }

    /**
     * App Crash를 식별하기 위한 값을 설정한다.
     * 
     * @param key
     *            User Key
     */
    public void setUserKey(String key) {
        // This object keeps no copy of the key. It goes straight to the shared holder, and this
        // class reads back only getUsername.
        CrashConfigHolder.getInstance().setUserKey(key);
    }

    /**
     * Native crash를 지원 여부를 확인한다.
     * 
     * @return Native crash 지원 여부
     */
    public boolean isNDKSupport() {
        return CrashConfigHolder.getInstance().isNdkSupport();
    }

    /**
     * Native crash 지원 여부를 설정한다.
     * 
     * @param ndkSupport
     *            Native crash 지원 여부
     */
    public void setNDKSupport(boolean ndkSupport) {
        CrashConfigHolder.getInstance().setNdkSupport(ndkSupport);
    }

    /**
     * 보고되지 않은 오류정보가 있는 경우, 오류보고 여부 상자 출력 여부를 확인한다.
     * 
     * @return 오류보고 여부 상자 출력 여부
     */
    public boolean isLastCrashReportPopup() {
        return CrashConfigHolder.getInstance().isLastCrashReportPopup();
    }

    /**
     * 보고되지 않은 오류정보가 있는 경우, 오류보고 여부 상자 출력 여부를 설정한다.
     * 
     * @param useDialog
     *            오류보고 여부 상자 출력 여부
     */
    public void setLastCrashReportPopup(boolean useDialog) {
        CrashConfigHolder.getInstance().setLastCrashReportPopup(useDialog);
    }

    /**
     * App Crash 발생하였을 때 App Crash에 대한 오류정보를 즉시 보고할지 여부를 확인한다.
     * 
     * @return App Crash에 대한 오류정보를 즉시 보고할지 여부.
     */
    public boolean isCrashReportImmediately() {
        return CrashConfigHolder.getInstance().isCrashReportImmediately();
    }

    /**
     * App Crash 발생하였을 때 App Crash에 대한 오류정보를 즉시 보고할지 여부를 설정한다.
     * 
     * @param immediate
     *            App Crash에 대한 오류정보를 즉시 보고할지 여부.
     */
    public void setCrashReportImmediately(boolean immediate) {
        CrashConfigHolder.getInstance().setCrashReportImmediately(immediate);
    }
    
    /**
     * Unity Version 설정.
     * 
     * @param version
     *            Unity version.
     */
	public void setUnityVersion(String version) {
		// The Unity version can only be written through this class; there is no matching getter
		// here.
		CrashConfigHolder.getInstance().setUnityVersion(version);
	}
}
