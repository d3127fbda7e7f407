/*
 * Receives the remote config result from CrashServiceClient.connect and picks which reporting path
 * starts.
 */
package net.zalvovan.crash.impl;

import java.util.Map;

/**
 * Callback for the remote config fetch started in initialize. crittercismAppId and
 * crittercismConfig carry the app ID and config handed to sendToCrittercism.
 */
class Gmc2ResultListener implements ResultCallback {

    final CrashReporterImpl owner;
    private final String crittercismAppId;
    private final Object crittercismConfig;

    Gmc2ResultListener(CrashReporterImpl owner, String crittercismAppId, Object crittercismConfig) {

        this.owner = owner;
        this.crittercismAppId = crittercismAppId;
        this.crittercismConfig = crittercismConfig;
    }

    @Override
    public void onResult(RequestResult result, Map config) {
        CrashLog.info("SessionNetwork.GetGMC2Listener.onGetGMC2() Called : " + result.toString());
        if (result.isSuccess() == true) {
            owner.remoteConfig = config;
            if (1 == owner.getApiMode()) {

                owner.installHandlers();
            } else if (owner.isCrittercismActive()) {
                owner.sendToCrittercism(crittercismAppId, crittercismConfig);
            } else {
                CrashLog.info("CrashReporterImpl.initialize() dissmissed, because GMC2 value disable SDK function.");
            }
        } else {
            CrashLog.info("CrashReporterImpl.initialize() Fail!, result = " + result.toString());
        }
    }

}
