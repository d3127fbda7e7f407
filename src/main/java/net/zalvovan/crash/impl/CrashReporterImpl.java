/*
 * Singleton crash reporter that, after a remote config fetch, either installs its own Java, ANR
 * and native crash capture or forwards calls to an optional SDK reached through CrittercismBridge.
 * initialize starts the fetch; Gmc2ResultListener then calls installHandlers in API mode 1 or
 * sendToCrittercism in mode 2. Each captured crash becomes a map, written under /dump_current and
 * as lastCrash.stacktrace under /dump_last, and sendPendingReports sends the first queued file.
 * The initialized flag and the remoteConfig map gate most public calls, and since the two modes
 * exclude each other at most one backend acts per call.
 */
package net.zalvovan.crash.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.zalvovan.crash.CrashReportConfiguration;
import net.zalvovan.crash.CrashReporter;

import org.json.JSONObject;

public class CrashReporterImpl implements Thread.UncaughtExceptionHandler {
    
    private static final String TAG = "CrashReporter" ;
    /**
     * sendPendingReports keeps at most this many files in /dump_current, deleting the first ones
     * in sorted order.
     */
    private static final int MAX_PENDING_REPORTS = 3;
    /**
     * Size limit of recentExceptionHashes; once it is reached, each new message evicts the entry
     * with the oldest timestamp.
     */
    private static final int MAX_TRACKED_EXCEPTIONS = 10;
    private CrashReportConfiguration configuration;
    private String gameCode;
    private Object crittercismConfig;

    /**
     * Set when /dump_last held any file at install time; didCrashOnLastLoad returns it in mode 1.
     */
    private boolean hasPreviousDump = false;
    Context context;
    /**
     * The default handler in place before installHandlers, called after this reporter's own report
     * so it still runs.
     */
    private Thread.UncaughtExceptionHandler previousHandler;
    /**
     * Set by the first uncaughtException and never cleared, so any later uncaught exception
     * returns at once.
     */
    private AtomicBoolean handlingUncaught = new AtomicBoolean(false);
    private boolean crittercismImported = false;
    /**
     * Remote config stored by Gmc2ResultListener; getConfigValue reads "API" and
     * "networklog_count" from it. It stays empty until the fetch succeeds, so getApiMode gives -1
     * and both modes are off.
     */
    Map remoteConfig = new HashMap();
    /**
     * Set at the end of installHandlers; isNmCrashEnabled and AnrReportListener do nothing before
     * that.
     */
    AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Maps a handled exception's message hashCode to the time it was last recorded, so a repeated
     * message is reported once.
     */
    private ConcurrentHashMap recentExceptionHashes = new ConcurrentHashMap();
    /**
     * handlePreviousDumps shows the previous-crash dialog only while this is null.
     */
    ReportSender sender = null;

    public static CrashReporterImpl getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The JVM loads this holder on the first getInstance call, so the single instance is created
     * lazily and once.
     */
    private static class InstanceHolder {
        static final CrashReporterImpl INSTANCE = new CrashReporterImpl();
    }

    public String getGameCode(){
        return gameCode;
    }

    public void setCrittercismImported(boolean bCritterImported){
        this.crittercismImported = bCritterImported;
    }

    /**
     * Built from the first context passed in; later calls return it and ignore their context.
     */
    public CrashReportConfiguration getConfiguration(Context context) {
        if (configuration == null) {
            configuration = new CrashReportConfiguration(context);
        }
        return configuration;
    }

    /** The config that initialize hands to Crittercism when the caller gives none. */
    Object getCrittercismConfig() {
        if (crittercismConfig == null) {
            crittercismConfig = CrittercismBridge.newConfigInstance();
        }
        return crittercismConfig;
    }

    /**
     * Overwrites any value given through setCrittercismImported. The config object is made here so
     * sendToCrittercism has one to fall back on.
     */
    private void initCrittercism() {
        if (CrittercismBridge.isCrittercismAvailable()) {
            getCrittercismConfig();
            crittercismImported = true;
            CrashLog.info("Crittercism SDK Imported");
        } else {
            crittercismImported = false;
            CrashLog.info("Crittercism SDK Not Imported");
        }
    }

    /**
     * The guard only stops repeat calls once installHandlers has set the flag. An empty game code
     * returns after SDK detection and before the config fetch, so nothing is installed.
     */
    public void initialize(Context _context, String _gameCode, String _crittercismAppID, Object _crittercismConfig) {

        if (getInstance().isInitialized()) return;

        context = _context;
        gameCode = _gameCode;

        CrashLog.setTag(TAG) ;
        CrashLog.setTag(CrashConstants.SDK_NAME);
        CrashLog.setVerbose(false);

        initCrittercism();

        if (TextUtils.isEmpty(_gameCode)) {
            CrashLog.error("gameCode is invaild. check your gamecode. CrashReport will not initialize.");

            return;
        }
        CrashReportContext.getInstance().setUserKey(_gameCode);


        CrashLog.info(TAG, "Crash Report SDK Version : " + getVersion());
        CrashLog.info(TAG, "Crash Report Service : " + "crashReport" + ", Service Version : " + "Android_v1.1.2" + ", Zone : " + "real");

        // No hooks are installed here; Gmc2ResultListener does that when the fetch succeeds, and
        // it carries the app ID and config for mode 2.
        CrashServiceClient.connect(_context, "crashReport", "Android_v1.1.2", _gameCode, "real", new Gmc2ResultListener(this, _crittercismAppID, _crittercismConfig));

    }

    /**
     * Run by Gmc2ResultListener in API mode 1. The ANR watchdog starts early, but its listener
     * drops ANRs until initialized is set near the end.
     */
    final void installHandlers() {
        DumpStore.init(context);
        SessionInfo.getInstance().init(context);
        CrashReportContext.getInstance().setContext(context);
        // getNetworkLogCount gives -1 when "networklog_count" is missing or not an integer, so the
        // network log writer is set up only when the config names a count.
        if (-1 != getNetworkLogCount()) {
            NetworkLogWriter.init(context);
        }
        NetworkInfoProvider.getInstance().init(context);

        startAnrWatchdog();

        // Activity lifecycle callbacks exist from API level 14, the value of ICE_CREAM_SANDWICH.
        if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= PackageUtils.getApiLevel()) {
            // An Activity context registers on its Application, so the callbacks cover every
            // activity, not only this one.
            if (context instanceof Activity) {
                ActivityMonitor monitor = new ActivityMonitor(context);
                ((Activity) context).getApplication().registerActivityLifecycleCallbacks(monitor);
            } else if (context instanceof Application) {
                ActivityMonitor monitor = new ActivityMonitor(context);
                ((Application) context).registerActivityLifecycleCallbacks(monitor);
            } else {
                CrashLog
                        .debug("context is not instance of Activity(Application). System Monitoring is not supported.");
            }
        } else {
            CrashLog.debug("API Level is less than 14. System Monitoring is not supported.");
        }

        // A failed native install is only logged; Java and ANR capture still go ahead.
        if (!CrashReportNDKSupport.getInstance().installAndLoadCrashReportNDK(context)) {
            CrashLog.info("NMCrash NDK Report install fail");
        }
        // Saved before the replacement so uncaughtException can pass each exception on.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);

        initialized.set(true);

        NetworkEventLogger.getInstance().setListener(null);
        NetworkEventLogger.getInstance().start();
        SessionInfo.getInstance().start();
        // After the flag, so the previous run's native dump gets through handleException.
        handlePreviousDumps();
        // Sends the first report queued in /dump_current, which can be one just built from a
        // native dump.
        sendPendingReports();
        CrashLog.info("CrashReporterImpl.initialize() Success!");
    }

    /**
     * Index 0 in CrittercismBridge's table is initialize(Context, String, config); without a
     * caller config, the one made in initCrittercism is used.
     */
    void sendToCrittercism(String _crittercismAppID, Object _crittercismConfig) {
        if (_crittercismConfig != null) {
            CrittercismBridge.invokeCrittercism(0, new Object[] {
                    context, _crittercismAppID, _crittercismConfig
            }, ReportBackend.CRITTERCISM);
        } else {
            CrittercismBridge.invokeCrittercism(0, new Object[] {
                    context, _crittercismAppID, crittercismConfig
            }, ReportBackend.CRITTERCISM);
        }
    }

    private void startAnrWatchdog() {

        AnrWatchdog aw = new AnrWatchdog();
        aw.setListener(new AnrReportListener(this));

        aw.start();
    }

    /**
     * Any file in /dump_last sets hasPreviousDump. The first "native.stacktrace" is turned into an
     * NDK report and deleted, then "lastCrash.stacktrace" may be shown in a dialog and is deleted.
     */
    private void handlePreviousDumps() {

        String[] fileList = DumpStore.listDumps(context, "/dump_last");
        Arrays.sort(fileList);

        // Any file counts here, not only the two names handled below.
        if (fileList == null || fileList.length == 0)
            return;
        else
            hasPreviousDump = true;

        for (String name : fileList) {

            if (!name.equalsIgnoreCase("native.stacktrace"))
                continue;

            File ndkdump = new File(context.getFilesDir(), "/nmscrash//dump_last/" + name);
            String dumpstring = FileUtil.readFile(ndkdump);
            // An unreadable native dump ends the whole method, so lastCrash.stacktrace is left for
            // the next start.
            if (dumpstring == null)
                return;

            String[] lines = dumpstring.split("\n");
            String messageString = "Segmentation fault";
            // With a first line of "Native Crash Reason : SIGSEGV" the message becomes "SIGSEGV",
            // since the prefix is 22 characters; any other first line is used whole, trimmed.
            if (null != lines && 0 < lines.length) {
                if (lines[0].startsWith("Native Crash Reason : ")) {
                    messageString = lines[0].substring(22).trim();
                } else {
                    messageString = lines[0].trim();
                }
            }
            // A single made-up frame puts the dump file's path into the report, since a native
            // crash has no Java stack.
            StackTraceElement[] stes = {
                    new StackTraceElement("JNI", "", ndkdump.getPath(), 0)
            };
            Throwable throwable = new Throwable(messageString);
            throwable.setStackTrace(stes);
            // This also writes a new lastCrash.stacktrace into /dump_last, which the second pass
            // below then reads.
            handleException(Thread.currentThread(), throwable, CrashType.NDK, true);
            DumpStore.deleteDump(context, "/dump_last", name);
            break;
        }

        // Listed again because the native dump was deleted and lastCrash.stacktrace may have been
        // rewritten above.
        fileList = DumpStore.listDumps(context, "/dump_last");
        Arrays.sort(fileList);

        if (fileList == null || fileList.length == 0) {
            return;
        } else {
            for (String name : fileList) {
                if (name.equalsIgnoreCase("lastCrash.stacktrace")) {
                    if (getConfiguration(context).isLastCrashReportPopup()) {

                        CrashLog.debug("Creating Crash Report Dialog for " + name, new Object[0]);

                        Map dumpMap = DumpStore.readDump(context, "/dump_last",
                                name);
                        String stacktrace = (String) dumpMap.get(ReportKey.STACK_TRACE.name());
                        if (TextUtils.isEmpty(stacktrace)) {
                            // An empty stack trace skips the delete below, so the file stays.
                            continue;
                        }

                        String msg = "* Previous Crash Info *\n" + stacktrace;
                        // The dialog needs an Activity and the UI thread, so other contexts show
                        // nothing.
                        if (context instanceof Activity && sender == null) {
                            ((Activity) context).runOnUiThread(new CrashDialogRunnable(this, msg));
                        }
                    } else {
                        CrashLog.debug("Crash Report Dialog for " + name + " Skip...");
                    }
                    // Deleted whether or not a dialog was shown, so each previous crash is offered
                    // once.
                    DumpStore.deleteDump(context, "/dump_last", name);
                }
            }
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        CrashLog.debug("CrashReporterImpl.uncaughtException() Called: ");

        if (handlingUncaught.get()) {
            return;
        }

        handlingUncaught.set(true);

        // forceSave is true, so the send is started before the previous handler runs.
        handleException(thread, ex, CrashType.JAVA_UNCHECKED, true);
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }

    }

    /**
     * Returns true only when the report was written and a send was started. It returns false when
     * mode 1 is off, a handled exception is dropped as empty or repeated, the write fails, or
     * sending is deferred. synchronized, so it and handleAnr do not interleave their writes or the
     * dedup map.
     */
    public synchronized boolean handleException(Thread thread, Throwable throwable,
                                                CrashType _crashType, boolean forceSave) {
        boolean isUsingNMCrash = isNmCrashEnabled();

        CrashLog.debug("CrashReporterImpl.handleException() Called: isUsingNMCrash = " + isUsingNMCrash);
        if (isUsingNMCrash == false) {
            CrashLog.debug("CrashReporterImpl.handleException() Skip...");
            return false;
        }
        if (throwable != null) {
            CrashLog.debug("caught a " + throwable.getClass().getSimpleName() + " for "
                    + context.getPackageName(), throwable);
        }
        CrashLog.debug("Building report");

        // UNITY_UNCHECKED is stored as UNITY_CHECKED, so it gets code "5" and goes through the
        // dedup below.
        CrashType type = _crashType;
        if (type == CrashType.UNITY_UNCHECKED) {
            type = CrashType.UNITY_CHECKED;
        }

        // NDK and ANR types record no breadcrumb here.
        if (type == CrashType.JAVA_UNCHECKED) {
            SessionInfo.getInstance().record("CRASH", BreadcrumbType.BREADCRUMB_CRASH);
        } else if (type == CrashType.JAVA_CHECKED || type == CrashType.UNITY_CHECKED) {
            if (throwable != null)
                SessionInfo.getInstance().record(throwable.getMessage(),
                        BreadcrumbType.BREADCRUMB_HANDLED_EXCEPTION);

            // A handled exception with no message is dropped, since its message is the dedup key.
            if (TextUtils.isEmpty(throwable.getMessage()))
                return false;

            // Skip handled exceptions whose message was already reported; keep at most
            // MAX_TRACKED_EXCEPTIONS entries, evicting the oldest one.
            if (MAX_TRACKED_EXCEPTIONS > recentExceptionHashes.size()) {
                // While the map is below the limit, a repeat is skipped without refreshing its
                // time.
                if (recentExceptionHashes.get(throwable.getMessage().hashCode()) != null)
                    return false;
                else
                    recentExceptionHashes.put(throwable.getMessage().hashCode(),
                            System.currentTimeMillis());
            } else {
                // At the limit, a repeat refreshes its time so it is evicted later. Different
                // messages with an equal hashCode count as repeats.
                if (recentExceptionHashes.get(throwable.getMessage().hashCode()) != null) {
                    recentExceptionHashes.put(throwable.getMessage().hashCode(),
                            System.currentTimeMillis());
                    return false;
                }

                // Example: ten entries timed 100 to 109 and a new message give sorted values
                // starting at 100; that entry is removed and the new one added, leaving ten.
                ArrayList values = new ArrayList(recentExceptionHashes.values());
                Collections.sort(values);
                // Removes one entry whose value equals the oldest time.
                recentExceptionHashes.values().remove(values.get(0));
                recentExceptionHashes.put(throwable.getMessage().hashCode(),
                        System.currentTimeMillis());
            }
        }

        Map dump = new HashMap();
        ReportBuilder.populate(context, dump, type, throwable, null);
        dump.put("type", CrashType.toCode(type));

        // Only the exact OutOfMemoryError class gets the memory tag.
        if (null != throwable && throwable.getClass().getCanonicalName()
                .equals("java.lang.OutOfMemoryError")) {
            dump.put(ReportKey.TAG.name(), Integer.toString(ErrorCode.VM_OUT_OF_MEMORY.code));
        }

        String name = DumpStore.newDumpName();
        CrashLog.error("write file start");
        try {
            // The unique name queues the report for sending, while the fixed /dump_last name keeps
            // only the newest crash for the next start. If the second write fails, the first file
            // stays queued.
            DumpStore.writeDump(context, dump, "/dump_current", name);
            DumpStore.writeDump(context, dump, "/dump_last",
                    "lastCrash.stacktrace");
        } catch (IOException e) {
            return false;
        }
        // When the send is deferred, the report stays in /dump_current until a later
        // sendPendingReports.
        if (!forceSave && !getConfiguration(context).isCrashReportImmediately()) {
            return false;
        }
        sendPendingReports();
        return true;
    }

    /**
     * Same save-and-send path as handleException, but for a text-only report: no throwable, no
     * dedup and a system-event breadcrumb.
     */
    public synchronized boolean handleAnr(String anrMessages, CrashType _crashType, boolean forceSave) {
        boolean isUsingNMCrash = isNmCrashEnabled();

        CrashLog.debug("CrashReporterImpl.handleException() Called: isUsingNMCrash = " + isUsingNMCrash);
        if (isUsingNMCrash == false) {
            CrashLog.debug("CrashReporterImpl.handleException() Skip...");
            return false;
        }

        CrashLog.debug("Building report");

        SessionInfo.getInstance().record("ANR_OCCURRED", BreadcrumbType.BREADCRUMB_SYSTEM_EVENT);

        Map dump = new HashMap();
        ReportBuilder.populate(context, dump, _crashType, null, anrMessages);
        dump.put("type", CrashType.toCode(_crashType));

        String name = DumpStore.newDumpName();
        CrashLog.debug("write file start");
        try {
            DumpStore.writeDump(context, dump, "/dump_current", name);
            DumpStore.writeDump(context, dump, "/dump_last",
                    "lastCrash.stacktrace");
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        if (!forceSave && !getConfiguration(context).isCrashReportImmediately()) {
            return false;
        }

        sendPendingReports();
        return true;
    }

    /**
     * Takes a native dump's path and only queues the report, starting no send, so it goes out on
     * the next sendPendingReports. An outofmemory_err of -1 means no memory tag.
     */
    public void handleNdkCrash(String dumppath, int outofmemory_err) {
        boolean isUsingNMCrash = isNmCrashEnabled();

        CrashLog.debug("CrashReporterImpl.handleException() Called: isUsingNMCrash = " + isUsingNMCrash);
        if (isUsingNMCrash == false) {
            CrashLog.debug("CrashReporterImpl.handleException() Skip...");
            return;
        }

        CrashLog.debug("Building report");

        SessionInfo.getInstance().record("CRASH", BreadcrumbType.BREADCRUMB_CRASH);

        Map dump = new HashMap();
        ReportBuilder.populate(context, dump, CrashType.NDK, null, null);
        dump.put("type", CrashType.toCode(CrashType.NDK));
        String[] pathSplit = dumppath.split("/");
        // The dump name is the last path segment, so "/a/b/x.dmp" gives "x.dmp".
        String dumpname = pathSplit[pathSplit.length - 1];
        dump.put(ReportKey.NDK_DUMPDATA.name(), dumppath);
        dump.put(ReportKey.NDK_DUMPNAME.name(), dumpname);

        if (-1 != outofmemory_err) {
            dump.put(ReportKey.TAG.name(), Integer.toString(ErrorCode.NATIVE_OUT_OF_MEMORY
                    .code));
        }

        try {
            CrashLog.debug("write file start");
            // Names here are the current time in milliseconds, so they sort by time among names of
            // the same digit count.
            String name = System.currentTimeMillis() + ".stacktrace";
            DumpStore.writeDump(context, dump, "/dump_current", name);
            DumpStore.writeDump(context, dump, "/dump_last",
                    "lastCrash.stacktrace");

        } catch (IOException e) {
            // A write failure is printed and goes no further; the caller gets no signal.
            e.printStackTrace();
        }
    }

    /**
     * Sends at most one report per call: the first file left after sorting and trimming.
     */
    final void sendPendingReports() {
        CrashLog.debug("CrashReporterImpl.sendCrashReport() Called");

        if (!isNmCrashEnabled()) {
            CrashLog.debug("CrashReporterImpl.sendCrashReport() is Skip...");
            return;
        }

        String[] dumpList = DumpStore.listDumps(context, "/dump_current");

        // With no queued reports, the native support's previous dump files are cleared instead.
        if (dumpList == null || dumpList.length == 0) {
            CrashReportNDKSupport.getInstance().deletePreviousDumpFiles(context);
            return;
        }
        Arrays.sort(dumpList);
        if (dumpList != null && dumpList.length > MAX_PENDING_REPORTS) {  // Remove if file count is exceeded.
            // Example: five files and a limit of 3 give extraNumber 2, so the first two are
            // deleted and the last three kept.
            int extraNumber = dumpList.length - MAX_PENDING_REPORTS;
            for (int i = 0; i < extraNumber; i++) {
                DumpStore.deleteDump(context, "/dump_current", dumpList[i]);
            }
            dumpList = Arrays.copyOfRange(dumpList, extraNumber, dumpList.length);
        }

        // The first remaining name is sent, and ReportSendListener gets that name along with the
        // result.
        String name = dumpList[0];

        CrashLog.info("Sending Crash Report file : " + name);

        Map dumpMap = DumpStore.readDump(context, "/dump_current", name);
        // An unreadable file is deleted and the next one is tried; the recursion ends when the
        // list is empty.
        if (dumpMap == null) {
            DumpStore.deleteDump(context, "/dump_current", name);
            sendPendingReports();
            return;
        }

        CrashServiceClient.sendReport(context, dumpMap, new ReportSendListener(this, name));
    }

    public boolean isInitialized() {
        return initialized.get();
    }

    /**
     * A null map or an empty value gives the default; values are cast to String.
     */
    public String getConfigValue(String key, String defaultValue) {
        if (remoteConfig == null) {
            return defaultValue;
        }
        String result = (String) remoteConfig.get(key);
        if (TextUtils.isEmpty(result)) {
            return defaultValue;
        } else {
            return result;
        }
    }

    /**
     * Mode 1 and mode 2 exclude each other, so this and isCrittercismActive are never both true.
     */
    public boolean isNmCrashEnabled() {
        return (1 == getApiMode() && initialized.get());
    }

    public boolean isCrittercismActive() {
        return (getApiMode() == 2 && crittercismImported);
    }

    /**
     * A missing or non-numeric "API" value gives -1, which turns both backends off.
     */
    public int getApiMode() {
        String apiMode = getConfigValue("API", "-1");
        try {
            return Integer.parseInt(apiMode);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public int getNetworkLogCount() {
        String networkCount = getConfigValue("networklog_count", "-1");
        try {
            return Integer.parseInt(networkCount);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Index 5 is setUsername in CrittercismBridge's table.
     */
    public void setUserKey2(String userKeyStr) {
        if (context != null && isNmCrashEnabled()) {
            CrashReporter.getConfiguration(context).setUserKey(userKeyStr);
        }
        if (isCrittercismActive()) {
            CrittercismBridge.invokeCrittercism(5, new Object[] {
                userKeyStr
            }, ReportBackend.CRITTERCISM);
        }
    }

    /**
     * hasPreviousDump is only set during installHandlers, so this is false before the handlers are
     * in place.
     */
    public boolean didCrashOnLastLoad() {
        if (isNmCrashEnabled()) {
            return hasPreviousDump;
        } else if (isCrittercismActive()) {
            return (Boolean) CrittercismBridge.invokeCrittercism(1, new Object[0],
                    ReportBackend.CRITTERCISM);
        } else {
            return false;
        }
    }

    /**
     * Goes through handleException with forceSave true, so an accepted handled exception is sent
     * at once; index 2 is logHandledException.
     */
    public synchronized void logHandledException(Throwable exception) {
        if (isNmCrashEnabled()) {
            CrashReporterImpl.getInstance().handleException(Thread.currentThread(), exception,
                    CrashType.JAVA_CHECKED, true);
        }
        if (isCrittercismActive()) {
            CrittercismBridge.invokeCrittercism(2, new Object[] {
                exception
            }, ReportBackend.CRITTERCISM);
        }
    }

    /**
     * An empty breadcrumb is kept out of the session record but is still passed to the SDK call at
     * index 3.
     */
    public void leaveBreadcrumb(String breadcrumb) {
        if (isNmCrashEnabled() && !TextUtils.isEmpty(breadcrumb)) {
            SessionInfo.getInstance().record(breadcrumb, BreadcrumbType.BREADCRUMB_USER_DEFINED);
        }
        if (isCrittercismActive()) {
            CrittercismBridge.invokeCrittercism(3, new Object[] {
                breadcrumb
            }, ReportBackend.CRITTERCISM);
        }
    }

    public void logNetworkRequest(String method, URL url, long startTime, long bytesRead,
                                  long bytesSent, int responseCode, Exception e) {
        if (isNmCrashEnabled() && CrashReporterImpl.getInstance().isInitialized()) {
            NetworkEventLogger.getInstance().logRequest(method, url, startTime, bytesRead,
                    bytesSent, responseCode, e);
        }
        if (isCrittercismActive()) {
            // Passes bytesSent before bytesRead, the reverse of this method's parameter order.
            CrittercismBridge.invokeCrittercism(4, new Object[] {
                    method, url, startTime, bytesSent, bytesRead, responseCode, e
            }, ReportBackend.CRITTERCISM);
        }
    }

    /**
     * Indices 6 to 14 select setMetadata through updateLocation, in the order of
     * CrittercismBridge's table; each of these methods does nothing unless mode 2 is active.
     */
    public void setMetadata(JSONObject appMetadata) {
        if (isCrittercismActive()) {
            CrittercismBridge.invokeCrittercism(6, new Object[] {
                appMetadata
            }, ReportBackend.CRITTERCISM);
        }
    }

    public boolean getOptOutStatus() {
        if (isCrittercismActive()) {
            // The reflected result is unboxed; outside mode 2 the answer is false.
            return (Boolean) CrittercismBridge.invokeCrittercism(7, new Object[0],
                    ReportBackend.CRITTERCISM);
        } else {
            return false;
        }
    }

    public void setOptOutStatus(boolean optOutStatus) {
        if (isCrittercismActive()) {
            CrittercismBridge.invokeCrittercism(8, new Object[] {
                    optOutStatus
            }, ReportBackend.CRITTERCISM);
        }
    }

    public void beginTransaction(String name) {
        if (isCrittercismActive()) {
            CrittercismBridge.invokeCrittercism(9, new Object[] {
                name
            }, ReportBackend.CRITTERCISM);
        }
    }

    public void endTransaction(String name) {
        if (isCrittercismActive()) {
            CrittercismBridge.invokeCrittercism(10, new Object[] {
                name
            }, ReportBackend.CRITTERCISM);
        }
    }

    public void failTransaction(String name) {
        if (isCrittercismActive()) {
            CrittercismBridge.invokeCrittercism(11, new Object[] {
                name
            }, ReportBackend.CRITTERCISM);
        }
    }

    public int getTransactionValue(String name) {
        if (isCrittercismActive()) {
            // Outside mode 2 the value is 0.
            return (Integer) CrittercismBridge.invokeCrittercism(12, new Object[] {
                name
            }, ReportBackend.CRITTERCISM);
        } else {
            return 0;
        }
    }

    public void setTransactionValue(String name, int value) {
        if (isCrittercismActive()) {
            CrittercismBridge.invokeCrittercism(13, new Object[] {
                    name, value
            }, ReportBackend.CRITTERCISM);
        }
    }

    public void updateLocation(Location loc) {
        if (isCrittercismActive()) {
            CrittercismBridge.invokeCrittercism(14, new Object[] {
                loc
            }, ReportBackend.CRITTERCISM);
        }
    }

    public String getVersion() {
        return "v1.1.2";
    }

}
