/*
 * Lists the report kinds and maps each one to the numeric string stored under a report's "type"
 * key.
 */
package net.zalvovan.crash.impl;

enum CrashType {
    JAVA_UNCHECKED("JAVA_UNCHECKED"),
    JAVA_CHECKED("JAVA_CHECKED"),
    NDK("NDK"),
    UNITY_UNCHECKED("UNITY_UNCHECKED"),
    UNITY_CHECKED("UNITY_CHECKED"),
    ANR("ANR");

    private String label;
    private CrashType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Codes follow declaration order, from JAVA_UNCHECKED "1" through ANR "6"; null gives an empty
     * string.
     */
    public static String toCode(CrashType ct) {
        if (ct == JAVA_UNCHECKED) {
            return "1";
        } else if (ct == JAVA_CHECKED) {
            return "2";
        } else if (ct == NDK) {
            return "3";
        } else if (ct == UNITY_UNCHECKED) {
            return "4";
        } else if (ct == UNITY_CHECKED) {
            return "5";
        } else if (ct == ANR) {
            return "6";
        } else {
            return "";
        }
    }
};
