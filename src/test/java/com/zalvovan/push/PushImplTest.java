/*
 * Exercises the push SDK through PushImpl against a local server that answers the session sign-in
 * and push calls. Every test launches DestinyMainActivity and waits until the server holds this
 * device's registration for the signed-in player. The checks cover allow settings per player and
 * per world, when push info is sent again, sending a push, and local notifications via
 * AlarmManager and JobScheduler. Answers arrive through listeners posted to the main looper, so
 * the tests use call and await, which idle that looper while they wait.
 */
package com.zalvovan.push;

import static com.zalvovan.Push.AllowPushNotification.NONE;
import static com.zalvovan.Push.AllowPushNotification.OFF;
import static com.zalvovan.Push.AllowPushNotification.ON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;

import com.zalvovan.Push.AllowPushNotification;
import com.zalvovan.Push.UsePush;
import com.zalvovan.Push.WorldAllowPushNotification;
import com.zalvovan.Result;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.destiny.DestinyMainActivity;
import com.zalvovan.push.impl.PushImpl;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import standin.PushService;
import standin.StandInServer;

/** The SDK's start and push API, against the stand-in session and push server. */
@RunWith(RobolectricTestRunner.class)
public class PushImplTest {
    /**
     * SessionImpl is a singleton, so the player and game token read here are whatever the latest
     * launch signed in with.
     */
    private final SessionImpl session = SessionImpl.getInstance();
    private PushImpl push;
    private ActivityController<DestinyMainActivity> controller;
    private DestinyMainActivity activity;

    /**
     * Waiting in device() ensures every test starts after sign-in and push registration have both
     * finished.
     */
    @Before
    public void launch() throws Exception {
        StandInServer.start();
        controller = Robolectric.buildActivity(DestinyMainActivity.class).setup();
        activity = controller.get();
        push = PushImpl.getInstance();
        device();
    }

    /**
     * Polls up to 400 times, 25 ms apart (about 10 seconds), and idles the main looper each round
     * so posted callbacks can run. If the condition still fails afterwards, the final assertion
     * throws "timed out".
     */
    private static void await(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Makes the call and waits for what its listener hands back. */
    private static <T> T call(Consumer<Consumer<T>> call) {
        AtomicReference<T> got = new AtomicReference<>();
        call.accept(got::set);
        await(() -> got.get() != null);
        return got.get();
    }

    /** The push server's record of this device, once it holds this session's registration. */
    private JSONObject device() {
        for (int i = 0; i < 100; i++) {
            Object[] got = call(done -> push.getPushInfo(activity, (result, device) -> done.accept(new Object[] {result, device})));
            JSONObject device = (JSONObject) got[1];
            if (device != null && device.optString("userKey").equals(session.getPlayerID())
                    && device.optString("registrationId").equals(push.getRegistrationId())) {
                return device;
            }
        }
        throw new AssertionError("device not registered");
    }

    private int storedAllowCode() {
        // Reads the locally stored allow code by passing NONE for all three options, so the tests
        // can compare it with the codes the server keeps.
        return push.generateAllowCode(NONE, NONE, NONE);
    }

    @Test
    public void launchSignsInAndRegistersTheDevice() {
        String player = session.getPlayerID();
        assertNotNull(player);
        assertEquals(player, activity.getSharedPreferences("ZalvovanS.Auth", Context.MODE_PRIVATE).getString("ZalvovanS.PlayerID", null));
        assertTrue(session.getPlugins().contains(push));
        JSONObject device = device();
        // 1000111 is the allow code right after launch. The other tests compare against it.
        assertEquals(1000111, device.optInt("allowPush"));
        assertEquals("1", device.optString("worldID"));
        assertEquals("1.0", device.optString("appVersion"));
        // Launch also writes customizedPush as "false" into the NM_PUSH_CUSTOM preferences.
        assertEquals("false", activity.getSharedPreferences("NM_PUSH_CUSTOM", Context.MODE_PRIVATE).getString("customizedPush", null));

        // one-time migration: a device with a stored registration but no migration mark takes the
        // player's settings from the push server on the next start
        assertTrue(PushImplTest.<Result>call(done -> push.requestUpdateAllowPush(activity, player, OFF, ON, OFF, session.getGameToken(), done::accept)).isSuccess());
        // Clearing NM_PUSH but putting back only registrationId removes the migration mark. commit
        // writes synchronously, so the next launch sees the change.
        activity.getSharedPreferences("NM_PUSH", Context.MODE_PRIVATE).edit().clear().putString("registrationId", push.getRegistrationId()).commit();
        // With those preferences cleared, the local code reads as the launch value 1000111 again.
        assertEquals(1000111, storedAllowCode());
        // The old activity is fully torn down before a new one starts, so the restart goes through
        // a fresh start.
        controller.pause().stop().destroy();
        activity = Robolectric.buildActivity(DestinyMainActivity.class).setup().get();
        // The local code turns into 1000010, the one the server holds, which shows the settings
        // were pulled from the server.
        await(() -> storedAllowCode() == 1000010);
        await(() -> session.getGameToken() != null);
        // The restart signs in as the same player, since the player id kept in ZalvovanS.Auth
        // survives it.
        assertEquals(player, session.getPlayerID());
    }

    @Test
    public void allowSettingsPerPlayerAndWorld() {
        String player = session.getPlayerID();
        // OFF, ON, NONE leaves the stored code at 1000011.
        Result set = call(done -> push.requestUpdateAllowPush(activity, player, OFF, ON, NONE, session.getGameToken(), done::accept));
        assertTrue(set.toString(), set.isSuccess());
        assertEquals(1000011, storedAllowCode());
        Object[] got = call(done -> push.requestAllowPush(activity, player, (result, notice, game, night) -> done.accept(new Object[] {result, notice, game, night})));
        assertTrue(((Result) got[0]).isSuccess());
        // The NONE sent for the night option comes back from the server as ON.
        assertEquals(List.of(OFF, ON, ON), List.of(got[1], got[2], got[3]));

        // world 1 (joined at sign-in) follows the player's settings until it gets its own
        assertEquals(List.of("1", OFF, ON, ON), world(worlds().get(0)));
        Result worldSet = call(done -> push.requestUpdateWorldsAllowPush(activity,
                List.of(new WorldAllowPushNotification("1", ON, NONE, OFF)), done::accept));
        assertTrue(worldSet.isSuccess());
        assertEquals(List.of("1", ON, ON, OFF), world(worlds().get(0)));
    }

    private List<WorldAllowPushNotification> worlds() {
        // Fails the calling test at once if the world list request doesn't succeed.
        Object[] got = call(done -> push.requestWorldsAllowPush(activity, (result, list) -> done.accept(new Object[] {result, list})));
        assertTrue(((Result) got[0]).isSuccess());
        @SuppressWarnings("unchecked")
        List<WorldAllowPushNotification> worlds = (List<WorldAllowPushNotification>) got[1];
        return worlds;
    }

    /**
     * Flattens a world into id, notice, game and night so that one equality check covers all four.
     */
    private static List<Object> world(WorldAllowPushNotification world) {
        return List.of(world.getWorldID(), world.getNotice(), world.getGame(), world.getNightNotice());
    }

    @Test
    public void allowRequestsRefusedBeforeTheServer() {
        String player = session.getPlayerID();
        String token = session.getGameToken();
        // All three options NONE is refused with a message that mentions "none".
        Result allNone = call(done -> push.requestUpdateAllowPush(activity, player, NONE, NONE, NONE, token, done::accept));
        assertTrue(allNone.toString().contains("none"));

        String registrationId = push.getRegistrationId();
        // With no registration id, requestAllowPush answers with a failure that names it and
        // reports notice as OFF. The id is put back so later calls reach the server.
        push.setRegistrationId(null);
        Object[] got = call(done -> push.requestAllowPush(activity, player, (result, notice, game, night) -> done.accept(new Object[] {result, notice})));
        assertTrue(got[0].toString().contains("registrationId is null"));
        assertEquals(AllowPushNotification.OFF, got[1]);
        push.setRegistrationId(registrationId);

        // Switching the usePush meta-data to false in the package info makes the update fail with
        // "usePush is false", and the stored code stays at 1000111.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putBoolean("com.zalvovan.usePush", false);
        Result off = call(done -> push.requestUpdateAllowPush(activity, player, ON, ON, ON, token, done::accept));
        assertTrue(off.toString().contains("usePush is false"));
        assertEquals(1000111, storedAllowCode());
    }

    @Test
    public void pushInfoIsResentOnlyWhenItChanges() {
        String player = session.getPlayerID();
        JSONObject device = device();
        // unchanged: answered at once, without a request
        Result[] unchanged = new Result[1];
        // The same allow code and deviceKey already on the server make the listener run before
        // updatePushInfo returns. That is why the result is checked without waiting.
        push.updatePushInfo(activity, player, 1000111, device.optString("deviceKey"), session.getGameToken(), r -> unchanged[0] = r);
        assertTrue(unchanged[0].isSuccess());

        Locale before = Locale.getDefault();
        try {
            // The default locale is JVM-wide, so it is restored in finally. Otherwise later tests
            // would run under Locale.FRANCE.
            Locale.setDefault(Locale.FRANCE);
            push.onConfigurationChanged(new Configuration());
            // A configuration change makes PushImpl send the device again, and the server's record
            // eventually shows the locale fr_FR.
            await(() -> device().optString("locale").equals("fr_FR"));
        } finally {
            Locale.setDefault(before);
        }

        // leaving world 1 deletes it on the server
        push.onUpdateSession(2, Map.of("worldID", "1"));
        await(() -> worlds().isEmpty());

        Result sent = call(done -> push.sendPush(activity, "come back", List.of(player), Map.of("uri", "game://arena"), done::accept));
        assertTrue(sent.isSuccess());
        // The server keeps sent messages in order, and the last one is this push. It is addressed
        // to the player, with the text as the alert.
        JSONObject message = PushService.messages.get(PushService.messages.size() - 1);
        assertEquals(player, message.optString("to"));
        assertTrue(message.optString("message").contains("\"alert\":\"come back\""));
        // A push to an unknown player id fails.
        Result unknown = call(done -> push.sendPush(activity, "hi", List.of("no-such-player"), null, done::accept));
        assertFalse(unknown.isSuccess());
    }

    @Test
    public void localNotificationsShowUnlessSwitchedOff() {
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Scheduling returns an id greater than 0. The intent saved in the alarm's PendingIntent
        // is then given to LocalPushService by hand, just as if the alarm had fired.
        assertTrue(push.setLocalNotification(activity, 60, "crops are ready", 7, "chime", Map.of("farm", "north")) > 0);
        Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        Robolectric.buildService(LocalPushService.class, alarm).create().startCommand(0, 1);
        Notification shown = shadowOf(notifications).getNotification(null, 7);
        assertEquals("crops are ready", shown.extras.getString(Notification.EXTRA_TEXT));
        // The extras map is copied into the notification's extras, and the sound name "chime"
        // becomes a raw resource URI on the notification's channel.
        assertEquals("north", shown.extras.getString("farm"));
        assertEquals(Uri.parse("android.resource://com.zalvovan.destiny/raw/chime"),
                notifications.getNotificationChannel(shown.getChannelId()).getSound());

        JobScheduler jobs = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        int jobId = push.setLocalNotificationWithJobScheduler(activity, 60, "energy full", 8, Map.of("farm", "south"));
        JobInfo job = jobs.getPendingJob(jobId);
        // JobParameters is built directly around the pending job's extras, so onStartJob sees what
        // the scheduler would have given it.
        Robolectric.buildService(LocalPushJobService.class).create().get().onStartJob(
                new JobParameters(null, null, jobId, job.getExtras(), null, null, 0, false, false, false, null, null, null));
        Notification jobShown = shadowOf(notifications).getNotification(null, 8);
        assertEquals("south", jobShown.extras.getString("farm"));
        // Notifications shown by the job service use the ZalvovanS.Push channel.
        assertEquals("ZalvovanS.Push", jobShown.getChannelId());

        push.deleteAllNotification(activity);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // Cancelling reports true, and afterwards no alarm is left scheduled. Cancelling the job
        // empties the scheduler.
        assertTrue(push.cancelLocalNotification(activity, 1));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertTrue(push.cancelLocalNotificationWithJobScheduler(jobId));
        assertTrue(jobs.getAllPendingJobs().isEmpty());

        // switched off per id, and the ignore hours
        push.setUseLocalPushNotification(activity, false, 7, result -> assertTrue(result.isSuccess()));
        List<UsePush> use = call(done -> push.getUseLocalPushNotificationList(activity, (result, list) -> done.accept(list)));
        assertEquals(7, use.get(0).getNotificationID());
        assertFalse(use.get(0).isUse());
        // With id 7 switched off, scheduling it returns -1, and firing the saved alarm for id 7
        // again shows nothing.
        assertEquals(-1, push.setLocalNotification(activity, 60, "crops are ready", 7, null, null));
        Robolectric.buildService(LocalPushService.class, alarm).create().startCommand(0, 2);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The ignore window runs from the current hour to the next one, and % 24 wraps 23 to 0. Id
        // 9 is not switched off, so only the ignore hours keep it from showing. The window is
        // reset to 0, 0 in finally.
        push.setIgnoreTime(hour, (hour + 1) % 24);
        try {
            alarm.putExtra("notificationId", 9);
            Robolectric.buildService(LocalPushService.class, alarm).create().startCommand(0, 3);
        } finally {
            push.setIgnoreTime(0, 0);
        }
        // Neither the switched-off id 7 nor id 9 in the ignore hours produced a notification.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // every push option switched off by the player
        assertTrue(PushImpl.isCanUseNotification(activity));
        assertTrue(PushImplTest.<Result>call(done -> push.requestUpdateAllowPush(activity, session.getPlayerID(), OFF, OFF, OFF, session.getGameToken(), done::accept)).isSuccess());
        assertFalse(PushImpl.isCanUseNotification(activity));
    }
}
