package net.zalvovan.crash.impl;

/**
 * The mobile network's country and network codes, written "mcc/mnc" (e.g. "450/05").
 */
class AppVersion {

    private String mcc = "000";
    private String mnc = "00";

    void setMcc(String mcc) {
        this.mcc = mcc;
    }

    void setMnc(String mnc) {
        this.mnc = mnc;
    }

    @Override
    public String toString() {
        return mcc + "/" + mnc;
    }
}
