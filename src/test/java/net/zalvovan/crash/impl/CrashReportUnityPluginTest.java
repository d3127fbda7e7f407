/*
 * Drives the crash reporter through its Unity plugin entry points under Robolectric and checks
 * what the StandInServer's CrashService collects. Each test initializes with a game code and
 * triggers one kind of failure: uncaught, handled, built from Unity frames, native, or ANR. It
 * then waits until the matching JSON report has arrived and the dump_current queue is empty. The
 * CrashReporterImpl singleton, the default uncaught handler and any AnrWatchdog threads outlive a
 * single test. For that reason, launch resets the reporter's flag and remote config, and stop
 * restores the handler and interrupts the watchdogs.
 */
package net.zalvovan.crash.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.zalvovan.destiny.DestinyMainActivity;

import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.DeflaterOutputStream;

import net.zalvovan.crash.CrashReporter;

import standin.CrashService;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CrashReportUnityPluginTest {
    /**
     * Four parallel arrays describe two Unity stack frames, matched by index; frame 0 renders as
     * Game.Update(Game.cs:12) in the report's stack trace.
     */
    private static final String[] CLASSES = {"Game", "Main"};
    private static final String[] FUNCTIONS = {"Update", "Run"};
    private static final String[] FILES = {"Game.cs", "Main.cs"};
    private static final int[] LINES = {12, 3};

    /**
     * A process-wide singleton, so what it carries between tests is reset in launch and stop
     * rather than by making a new instance.
     */
    private final CrashReporterImpl reporter = CrashReporterImpl.getInstance();
    /**
     * Handler that was the default before the test, put back in stop because initialize makes the
     * reporter the default handler.
     */
    private Thread.UncaughtExceptionHandler original;
    private Activity activity;

    @Before
    public void launch() throws Exception {
        StandInServer.start();
        // Reports from earlier tests are dropped so reports(message) only sees this test's
        // uploads.
        CrashService.reports.clear();
        original = Thread.getDefaultUncaughtExceptionHandler();
        // Clears the singleton's flag so that isInitialized, which initialize() waits on, turns
        // true only through this test's own initialization.
        reporter.initialized.set(false);
        // Starts from an empty remote config instead of one applied in an earlier test.
        reporter.remoteConfig = new HashMap();
        // setup() takes the activity through create, start and resume, giving the plugin and
        // DumpStore a live context.
        activity = Robolectric.buildActivity(DestinyMainActivity.class).setup().get();
    }

    @After
    public void stop() {
        reporter.initialized.set(false);
        Thread.setDefaultUncaughtExceptionHandler(original);
        // Every live AnrWatchdog in the JVM is interrupted, so a watchdog started by this test
        // does not go on watching into the next one.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof AnrWatchdog) {
                thread.interrupt();
            }
        }
    }

    /** Waits up to 10 s, idling the main looper (so the ANR watchdog sees it answer). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 10 000 ms from now; once a check finds the condition still false past
        // it, the assert fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // The 20 ms pause leaves other threads time to work between checks.
            Thread.sleep(20);
        }
    }

    private void initialize() throws InterruptedException {
        // The game code "destiny" comes back as USER_KEY in reports.
        CrashReportUnityPlugin.initialize(activity, "destiny", "app-key");
        // Waits, idling the main looper, until the reporter says it is initialized, instead of
        // relying on the state right after the call.
        await(reporter::isInitialized);
    }

    /**
     * Parses every collected report and keeps, in arrival order, those whose MESSAGE equals the
     * argument; optString gives "" for a report without MESSAGE, so such a report never matches.
     */
    private List<JSONObject> reports(String message) {
        List<JSONObject> found = new ArrayList<>();
        try {
            for (String report : CrashService.reports) {
                JSONObject json = new JSONObject(report);
                if (message.equals(json.optString("MESSAGE"))) {
                    found.add(json);
                }
            }
        } catch (JSONException e) {
            // A report that is not JSON fails the test instead of being skipped.
            throw new AssertionError(e);
        }
        return found;
    }

    private boolean queueEmpty() {
        // An empty listing of dump_current is how the tests tell that nothing is left queued to
        // send.
        return DumpStore.listDumps(activity, "/dump_current").length == 0;
    }

    /** The report with the message, once it arrived and the queue was emptied. */
    private JSONObject report(String message) throws InterruptedException {
        // Waiting for the empty queue as well means later checks of queueEmpty or of the report
        // count start from a settled state.
        await(() -> !reports(message).isEmpty() && queueEmpty());
        // get(0) is the earliest arrival when several reports share the message.
        return reports(message).get(0);
    }

    @Test
    public void initializeFetchesTheConfigAndInstallsTheHandlers() throws Exception {
        initialize();
        // 1 after this config is applied; compare -1 with no config and 2 for the "critter" game
        // code in the next test.
        assertEquals(1, CrashReportUnityPlugin.checkAPI());
        assertSame(reporter, Thread.getDefaultUncaughtExceptionHandler());
        assertFalse(CrashReporter.getConfiguration(activity).isNDKSupport());
    }

    @Test
    public void emptyGameCodeOrFailingFetchOrApiModeTwoInstallsNothing() throws Exception {
        // Checked right after the call, without await: an empty game code leaves the reporter
        // uninitialized and checkAPI at -1.
        CrashReportUnityPlugin.initialize(activity, "", "app-key");
        assertFalse(reporter.isInitialized());
        assertEquals(-1, CrashReportUnityPlugin.checkAPI());

        // connect answers on another thread, so a latch counted down in the callback holds the
        // test for at most 10 s; the one-element array carries the result out of the lambda.
        CountDownLatch answered = new CountDownLatch(1);
        RequestResult[] result = new RequestResult[1];
        // A game code the server does not know, "nogame", yields a failed result and a null
        // config.
        CrashServiceClient.connect(activity, "crashReport", "Android_v1.1.2", "nogame", "real", (r, config) -> {
            result[0] = r;
            assertNull(config);
            answered.countDown();
        });
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        assertFalse(result[0].isSuccess());

        // API mode 2 forwards to Crittercism, which is absent: nothing runs, defaults answer.
        CrashReportUnityPlugin.initialize(activity, "critter", "app-key");
        // checkAPI turns 2 once the "critter" config is applied, yet the reporter's own handlers
        // stay uninstalled.
        await(() -> CrashReportUnityPlugin.checkAPI() == 2);
        assertFalse(reporter.isInitialized());
        assertFalse(reporter.isCrittercismActive());
        // In mode 2 the plugin answers defaults: no opt-out, transaction value 0, and a handled
        // exception leaves no dump queued.
        assertFalse(CrashReportUnityPlugin.getOptOutStatus());
        assertEquals(0, CrashReportUnityPlugin.getTransactionValue("t"));
        CrashReportUnityPlugin.logHandledException(new RuntimeException("mode two"));
        assertTrue(queueEmpty());
    }

    @Test
    public void configQueryIsEncodedAndABodyThatDoesNotInflateFails() throws Exception {
        // '&' in a game code stays inside its value
        CountDownLatch answered = new CountDownLatch(1);
        Map[] fetched = new Map[1];
        // Were '&' not encoded, the server would see gameCode "r" plus a stray "d" parameter;
        // getting API "2" back shows that the full "r&d" reached it.
        CrashServiceClient.connect(activity, "crashReport", "Android_v1.1.2", "r&d", "real", (r, config) -> {
            fetched[0] = config;
            answered.countDown();
        });
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        assertEquals("2", fetched[0].get("API"));

        // a zlib-wrapped body is not the raw deflate data that is inflated: a failure, not ""
        ByteArrayOutputStream zlib = new ByteArrayOutputStream();
        // DeflaterOutputStream with a default Deflater writes the zlib header and checksum around
        // the deflate data, and that wrapper is what makes this body fail to inflate.
        try (DeflaterOutputStream out = new DeflaterOutputStream(zlib)) {
            out.write("{\"API\":\"1\"}".getBytes(StandardCharsets.UTF_8));
        }
        // The Response is built by hand, with a throwaway request URL, so OkHttpCallback gets the
        // body without any network call.
        Response response = new Response.Builder().request(new Request.Builder().url("http://127.0.0.1/").build())
                .protocol(Protocol.HTTP_1_1).code(200).header("Content-Encoding", "deflate")
                .body(ResponseBody.create(null, zlib.toByteArray())).build();
        RequestResult[] result = new RequestResult[1];
        // onResponse is called directly; the cast picks the ResponseCallback form taking result,
        // headers and body for the lambda.
        new OkHttpCallback(null, (ResponseCallback) (r, headers, body) -> result[0] = r).onResponse(response);
        assertFalse(result[0].isSuccess());
    }

    @Test
    public void uncaughtExceptionIsDumpedSentAndPassedOn() throws Exception {
        List<Throwable> passedOn = new ArrayList<>();
        // Installed before initialize, so it is the earlier handler that the reporter hands the
        // exception on to; passedOn records what arrives.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        initialize();
        // Thrown on a fresh thread; join returns only after that thread's uncaught handling has
        // run, so the dump exists before report() starts polling.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("uncaught boom");
        });
        thread.start();
        thread.join();

        JSONObject report = report("uncaught boom");
        // Type "1" here is an uncaught Java exception, against "2" for handled, "3" native, "5"
        // Unity and "6" ANR in the other tests.
        assertEquals("1", report.getString("type"));
        assertTrue(report.getString("STACK_TRACE").startsWith("java.lang.IllegalStateException: uncaught boom"));
        assertEquals("destiny", report.getString("USER_KEY"));
        assertEquals(android.os.Build.MODEL, report.getString("MODEL"));
        assertEquals("1.0", report.getString("APP_VERSION"));
        assertEquals("000/00", report.getString("MCC_MNC"));
        assertEquals(reporter.getVersion(), report.getString("SDK_VERSION"));
        assertFalse(report.getString("SESSION_ID").isEmpty());
        // An uncaught crash also adds BREADCRUMB_CRASH to the trail sent with the report.
        assertTrue(report.getString("BREADCRUMBS").contains("BREADCRUMB_CRASH"));
        // Besides the upload, the crash is kept as lastCrash.stacktrace under dump_last, which the
        // next start reads (see previousRunsDumpsAreReportedAtTheNextStart).
        assertEquals("uncaught boom", DumpStore.readDump(activity, "/dump_last", "lastCrash.stacktrace").get("MESSAGE"));
        assertEquals("uncaught boom", passedOn.get(0).getMessage());
    }

    @Test
    public void handledAndUnityExceptionsAreReported() throws Exception {
        initialize();
        CrashReportUnityPlugin.logHandledException(new RuntimeException("handled"));
        assertEquals("2", report("handled").getString("type"));

        // The array form builds the trace as "Name: message" followed by one "\tat
        // Class.Function(File:Line)" line per frame, so frame 0 gives Game.Update(Game.cs:12).
        CrashReportUnityPlugin._logHandledException("NullReferenceException", "unity handled", CLASSES, FUNCTIONS, FILES, LINES);
        JSONObject unity = report("unity handled");
        assertEquals("5", unity.getString("type"));
        assertTrue(unity.getString("STACK_TRACE").startsWith("NullReferenceException: unity handled\n\tat Game.Update(Game.cs:12)"));

        // Both crash overloads, from arrays or from a Throwable, report type "5" like the handled
        // Unity call.
        CrashReportUnityPlugin._logCrashException("IndexOutOfRange", "unity crash", CLASSES, FUNCTIONS, FILES, LINES);
        assertEquals("5", report("unity crash").getString("type"));
        CrashReportUnityPlugin._logCrashException(new Exception("unity throwable"));
        assertEquals("5", report("unity throwable").getString("type"));
    }

    @Test
    public void eachReportIsSentOnceAndBadUnityArgumentsNotAtAll() throws Exception {
        initialize();
        // Two reports sent back to back each arrive.
        CrashReportUnityPlugin.logHandledException(new RuntimeException("twice"));
        CrashReportUnityPlugin.logHandledException(new RuntimeException("right after"));
        report("twice");
        report("right after");
        // A third exception reusing the message "twice", with another class, leaves the queue
        // empty right away and is never sent, so the count at the end stays 2.
        CrashReportUnityPlugin.logHandledException(new IllegalStateException("twice"));
        assertTrue(queueEmpty());

        // Each call has one bad argument: a lines array shorter than the frames, null files, a
        // null exception name, or a files array holding one null against two frames; none is
        // queued or sent.
        CrashReportUnityPlugin._logCrashException("E", "short lines", CLASSES, FUNCTIONS, FILES, new int[] {1});
        CrashReportUnityPlugin._logCrashException("E", "no files", CLASSES, FUNCTIONS, null, LINES);
        CrashReportUnityPlugin._logHandledException(null, "no name", CLASSES, FUNCTIONS, FILES, LINES);
        CrashReportUnityPlugin._logHandledException("E", "short files", CLASSES, FUNCTIONS, new String[1], LINES);
        assertTrue(queueEmpty());
        assertEquals(2, CrashService.reports.size());
    }

    @Test
    public void breadcrumbsUserKeyAndUnityVersionGoIntoReports() throws Exception {
        // Unity version and logging are set on the activity before initialize; the version comes
        // out as UNITY_VERSION.
        CrashReportUnityPlugin.setUnityVersion(activity, "2019.4.1f1");
        CrashReportUnityPlugin.setLogging(activity, true);
        initialize();
        CrashReportUnityPlugin.leaveBreadcrumb("entered dungeon");
        CrashReportUnityPlugin.setUserKey("player-42");
        // Metadata and a transaction run with the reporter live, though the report is only checked
        // for crumbs, user and version.
        CrashReportUnityPlugin.setMetadata(new JSONObject());
        CrashReportUnityPlugin.beginTransaction("t");
        CrashReportUnityPlugin.logHandledException(new RuntimeException("with crumbs"));

        JSONObject report = report("with crumbs");
        assertTrue(report.getString("BREADCRUMBS").contains("entered dungeon"));
        assertEquals("player-42", report.getString("USER"));
        assertEquals("2019.4.1f1", report.getString("UNITY_VERSION"));
    }

    @Test
    public void blockedMainThreadIsReportedAsAnr() throws Exception {
        initialize();
        // The main looper is not idled from here: the main thread no longer answers.
        long end = System.currentTimeMillis() + AnrWatchdog.TIMEOUT_MS + 5000;
        while (reports("Application Not Responding").isEmpty()) {
            assertTrue("no ANR report", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        JSONObject report = reports("Application Not Responding").get(0);
        assertEquals("6", report.getString("type"));
        // Under Robolectric the test thread is the main looper's thread, so the ANR trace lists it
        // as thread 1, with this test method on its stack.
        assertTrue(report.getString("STACK_TRACE").contains("Thread 1:\nThread Name : " + Thread.currentThread().getName()));
        assertTrue(report.getString("STACK_TRACE").contains("blockedMainThreadIsReportedAsAnr"));
    }

    @Test
    public void previousRunsDumpsAreReportedAtTheNextStart() throws Exception {
        // Seeds what a crashed earlier run leaves behind: a queued dump in dump_current,
        // lastCrash.stacktrace in dump_last, and a native dump whose "Native Crash Reason" line
        // names the signal.
        Map dump = new HashMap();
        dump.put("MESSAGE", "previous run");
        dump.put("STACK_TRACE", "java.lang.Error: previous run");
        DumpStore.writeDump(activity, dump, "/dump_current", "1_000001.stacktrace");
        DumpStore.writeDump(activity, dump, "/dump_last", "lastCrash.stacktrace");
        FileUtil.writeText(new File(activity.getFilesDir(), "nmscrash/dump_last/native.stacktrace"),
                "Native Crash Reason : SIGSEGV\nbacktrace");
        // With the popup on, the earlier crash is shown in an AlertDialog at start; it is turned
        // off at the end so later tests run without it.
        CrashReportUnityPlugin.setPopup(activity, true);
        initialize();

        // The native dump becomes a type "3" report whose message is the signal, SIGSEGV.
        assertEquals("3", report("SIGSEGV").getString("type"));
        // The queued Java dump is sent exactly once.
        assertEquals(1, reports("previous run").size());
        assertTrue(reporter.didCrashOnLastLoad());
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("* Previous Crash Info *\njava.lang.Throwable: SIGSEGV"));
        // lastCrash.stacktrace is deleted once it has been read.
        assertFalse(new File(activity.getFilesDir(), "nmscrash/dump_last/lastCrash.stacktrace").exists());
        // reported once: the next start finds no native dump
        assertFalse(new File(activity.getFilesDir(), "nmscrash/dump_last/native.stacktrace").exists());
        CrashReportUnityPlugin.setPopup(activity, false);
    }

    @Test
    public void nativeCrashIsDumpedAndSentWithTheNextReport() throws Exception {
        initialize();
        File nativeDump = new File(activity.getFilesDir(), "crash.dmp");
        FileUtil.writeText(nativeDump, "minidump");
        // A native crash with an existing file queues one dump; a second call naming a missing
        // file adds none, and nothing is uploaded yet.
        CrashReportNDKSupport.getInstance().onNativeCrashReport(nativeDump.getPath(), -1);
        CrashReportNDKSupport.getInstance().onNativeCrashReport(nativeDump.getPath() + ".missing", -1);
        assertEquals(1, DumpStore.listDumps(activity, "/dump_current").length);
        assertTrue(CrashService.reports.isEmpty());

        // The next report flushes the queue, so the server gets two uploads, the native dump
        // first, with the file's name in NDK_DUMPNAME.
        CrashReportUnityPlugin.logHandledException(new RuntimeException("after native"));
        report("after native");
        await(() -> CrashService.reports.size() == 2);
        JSONObject ndk = new JSONObject(CrashService.reports.get(0));
        assertEquals("3", ndk.getString("type"));
        assertEquals("crash.dmp", ndk.getString("NDK_DUMPNAME"));

        // The native library is absent here: with NDK support on, the install fails.
        CrashReporter.getConfiguration(activity).setNDKSupport(true);
        assertFalse(CrashReportNDKSupport.getInstance().installAndLoadCrashReportNDK(activity));
        // Set back so NDK support does not carry into later tests through the shared
        // configuration.
        CrashReporter.getConfiguration(activity).setNDKSupport(false);
    }

    @Test
    public void networkRequestsGoIntoTheNetworkLog() throws Exception {
        initialize();
        // Only url and responseCode of the logged event are checked; the other arguments just fill
        // the call.
        reporter.logNetworkRequest("GET", new URL("http://game.test/ranking"), System.currentTimeMillis(), 10, 20, 200, null);
        CrashReportUnityPlugin.logHandledException(new RuntimeException("after request"));
        // NETWORK_LOG is a JSON array string whose entries are JSON strings themselves, hence the
        // double parse.
        JSONObject event = new JSONObject(new JSONArray(report("after request").getString("NETWORK_LOG")).getString(0));
        assertEquals("http://game.test/ranking", event.getString("url"));
        assertEquals(200, event.getInt("responseCode"));
    }
}
