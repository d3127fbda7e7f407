/*
 * Reaches an optional SDK through reflection, so the app runs whether or not its classes are
 * present. The static block looks up every method once and fills three tables; invokeCrittercism
 * then calls one by table index and ReportBackend, returning null when the SDK is missing or the
 * call fails. CrashReporterImpl passes fixed indices that match the lookup order here.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.location.Location;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

import org.json.JSONObject;

class CrittercismBridge {

    private static Class crittercismClass = null;
    private static Class configClass = null;

    /**
     * True only if both classes and all sixteen methods of the first block were found.
     */
    private static boolean crittercismAvailable = false;
    private static boolean unityAvailable = false;

    /**
     * Each index follows the lookup order below: 0 initialize, 1 didCrashOnLastLoad, 2
     * logHandledException, and so on up to 14 updateLocation.
     */
    private static Method[] crittercismMethods = new Method[15];
    private static Method[] configMethods = new Method[1];
    /**
     * Slot 0 is _logCrashException and slot 1 is _logHandledException.
     */
    private static Method[] unityMethods = new Method[2];

    static {
        try {
            int i = 0;
            crittercismClass = Class.forName("com.crittercism.app.Crittercism");
            configClass = Class.forName("com.crittercism.app.CrittercismConfig");

            crittercismMethods[i++] =
                    crittercismClass.getDeclaredMethod("initialize", Context.class, String.class,
                            configClass);
            crittercismMethods[i++] = crittercismClass.getDeclaredMethod("didCrashOnLastLoad");
            crittercismMethods[i++] =
                    crittercismClass.getDeclaredMethod("logHandledException", Throwable.class);
            crittercismMethods[i++] =
                    crittercismClass.getDeclaredMethod("leaveBreadcrumb", String.class);
            crittercismMethods[i++] =
                    crittercismClass.getDeclaredMethod("logNetworkRequest", String.class, URL.class,
                            long.class, long.class, long.class, int.class, Exception.class);
            crittercismMethods[i++] =
                    crittercismClass.getDeclaredMethod("setUsername", String.class);
            crittercismMethods[i++] =
                    crittercismClass.getDeclaredMethod("setMetadata", JSONObject.class);
            crittercismMethods[i++] = crittercismClass.getDeclaredMethod("getOptOutStatus");
            crittercismMethods[i++] =
                    crittercismClass.getDeclaredMethod("setOptOutStatus", boolean.class);
            crittercismMethods[i++] =
                    crittercismClass.getDeclaredMethod("beginTransaction", String.class);
            crittercismMethods[i++] =
                    crittercismClass.getDeclaredMethod("endTransaction", String.class);
            crittercismMethods[i++] =
                    crittercismClass.getDeclaredMethod("failTransaction", String.class);
            crittercismMethods[i++] =
                    crittercismClass.getDeclaredMethod("getTransactionValue", String.class);
            crittercismMethods[i++] =
                    crittercismClass.getDeclaredMethod("setTransactionValue", String.class,
                            int.class);
            crittercismMethods[i++] =
                    crittercismClass.getDeclaredMethod("updateLocation", Location.class);

            // The counter is reset so the config table also starts at slot 0.
            i = 0;
            configMethods[i++] =
                    configClass.getDeclaredMethod("setNdkCrashReportingEnabled", boolean.class);

            // setAccessible lets invoke reach methods that are not public.
            for (Method m : crittercismMethods) {
                if (null != m)
                    m.setAccessible(true);
            }

            for (Method m : configMethods) {
                if (null != m)
                    m.setAccessible(true);
            }

            crittercismAvailable = true;
        } catch (NoSuchMethodException | SecurityException | ClassNotFoundException e) {
            crittercismAvailable = false;
        }

        // Runs even when the first block failed, as long as the main class was found.
        try {
            if (null != crittercismClass) {
                int k = 0;
                unityMethods[k++] =
                        crittercismClass.getDeclaredMethod("_logCrashException", String.class,
                                String.class, String[].class, String[].class, String[].class,
                                int[].class);
                unityMethods[k++] =
                        crittercismClass.getDeclaredMethod("_logHandledException", String.class,
                                String.class, String[].class, String[].class, String[].class,
                                int[].class);

                for (Method m : unityMethods) {
                    if (null != m) {
                        m.setAccessible(true);
                    }
                }

                unityAvailable = true;
            }
        } catch (NoSuchMethodException e) {
            unityAvailable = false;
        }
    }

    public static boolean isCrittercismAvailable() {

        return crittercismAvailable;
    }

    public static boolean isUnityAvailable() {

        return unityAvailable;
    }

    /**
     * Needs an accessible no-argument constructor; on failure the trace is printed and null is
     * returned.
     */
    public static Object newConfigInstance() {

        Object config = null;
        try {
            config = configClass.newInstance();
        } catch (InstantiationException e1) {
            e1.printStackTrace();
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        }
        return config;
    }

    /**
     * index must be a valid slot in the table chosen by type; the result is the invoked method's
     * return value, boxed.
     */
    public static Object invokeCrittercism(int index, Object[] args, ReportBackend type) {
        if (!crittercismAvailable) {
            return null;
        }

        // The table that index picks from, for the failure logs below.
        Method[] methods = type == ReportBackend.CRITTERCISM_CONFIG ? configMethods
                : type == ReportBackend.CRITTERCISM_UNITY ? unityMethods : crittercismMethods;
        try {
            switch (type) {
                case CRITTERCISM:
                    // crittercismClass is passed as the receiver, and args fill the parameters in
                    // their declared order.
                    return crittercismMethods[index].invoke(crittercismClass, args);
                case CRITTERCISM_CONFIG:
                    // Set on the reporter's config, the one that initialize is given.
                    return configMethods[index].invoke(CrashReporterImpl.getInstance().getCrittercismConfig(), args);
                case CRITTERCISM_UNITY:
                    // The unityMethods table can fail lookup while the main table works, so it is
                    // checked separately.
                    if (!unityAvailable)
                        return null;
                    return unityMethods[index].invoke(crittercismClass, args);
                default:
                    break;
            }
        } catch (IllegalAccessException e1) {
            CrashLog.error("cause message : " + e1.getCause() + " / method name : "
                    + methods[index].getName());
            e1.printStackTrace();
        } catch (InvocationTargetException e1) {
            CrashLog.error("cause message : " + e1.getCause() + " / method name : "
                    + methods[index].getName());
            e1.printStackTrace();
        }
        return null;
    }

}
