package net.zalvovan.crash.impl;

import java.util.Map;

/**
 * Callback for the remote config fetch started in initialize. reportName and reportPayload carry
 * the app ID and config handed to sendToCrittercism.
 */
class Gmc2ResultListener implements ResultCallback {

    final CrashReporterImpl owner;
    private final String reportName;
    private final Object reportPayload;

    Gmc2ResultListener(CrashReporterImpl owner, String reportName, Object reportPayload) {

        this.owner = owner;
        this.reportName = reportName;
        this.reportPayload = reportPayload;
    }

    @Override
    public void onResult(RequestResult result, Map val) {
        CrashLog.info("SessionNetwork.GetGMC2Listener.onGetGMC2() Called : " + result.toString());
        if (result.isSuccess() == true) {
            // Stored before getApiMode is read, because getApiMode reads it.
            owner.remoteConfig = val;
            if (1 == owner.getApiMode()) {

                owner.installHandlers();
            } else if (owner.isCrittercismActive()) {
                owner.sendToCrittercism(reportName, reportPayload);
            } else {
                CrashLog.info("CrashReporterImpl.initialize() dissmissed, because GMC2 value disable SDK function.");
            }
        } else {
            // Nothing is installed and remoteConfig is unchanged, so both backends stay off.
            CrashLog.info("CrashReporterImpl.initialize() Fail!, result = " + result.toString());
        }
    }

}
