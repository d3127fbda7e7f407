/*
 * Exercises the billing bridge the way Unity calls it: NativeProxy methods take a target object
 * and a callback name, and each test reads the last message pushed into UnityPlayer.sent and
 * checks its JSON reply. Purchases complete only when buy creates the DummyIAP activity from the
 * intent that the purchase starts. launch wipes stored transactions and the cached sku list. The
 * static helpers and GEM are shared with PayFlowTest. tearDown turns the static nms log and sku
 * alert switches off so later tests start without them.
 */
package net.zalvovan.m.billing.raven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import net.zalvovan.m.billing.raven.ext.NativeProxy;
import net.zalvovan.m.billing.raven.helper.PreferencesManager;
import net.zalvovan.m.billing.raven.impl.DummyIAP;
import net.zalvovan.m.billing.raven.internal.DataManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.BillingServices;
import standin.StandInServer;

/** Billing through NativeProxy as Unity calls it, reading what Unity was sent. */
@RunWith(RobolectricTestRunner.class)
public class NativeProxyTest {
    /**
     * A purchase request whose itemInfo names the product; tests edit it by string replace, for
     * instance emptying the productId or changing the transaction id to 5000000001.
     */
    static final String GEM = "{\"transactionId\":6000000001,\"itemInfo\":"
            + "{\"applicationId\":\"com.zalvovan.destiny\",\"productId\":\"destiny.gem.100\"}}";
    Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = launch();
    }

    /** Starts the stand-in server and an activity, with nothing sent, stored or cached. */
    static Activity launch() throws Exception {
        StandInServer.start();
        UnityPlayer.sent.clear();
        // A plain Activity is enough as context and launcher; the activities it starts are read
        // back through shadowOf(activity).
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An empty transaction list and no cached sku list, so counts such as the single remaining
        // purchase never include earlier tests' data.
        DataManager.saveTransactions(activity, new ArrayList<Purchase>());
        PreferencesManager.clear(activity, DummyIAP.TAG, "skulist");
        return activity;
    }

    @After
    public void tearDown() {
        // Both switches are static and would otherwise stay on for the next test.
        NativeProxy.setUseNmsLog(false);
        NativeProxy.setUseSkuAlert(false);
    }

    /** What Unity was last sent through the callback, as JSON. */
    static JSONObject lastReply(String callback) throws Exception {
        // Only the newest message is read; each entry holds the target object, the callback name
        // and the JSON payload.
        String[] message = UnityPlayer.sent.get(UnityPlayer.sent.size() - 1);
        assertEquals("Billing", message[0]);
        assertEquals(callback, message[1]);
        return new JSONObject(message[2]);
    }

    static void await(BooleanSupplier done) throws Exception {
        // Checks once before any sleep, then runs up to 500 rounds of idling the main looper and
        // sleeping 20 ms, about 10 s, before the final assert fails.
        boolean finished = done.getAsBoolean();
        for (int i = 0; i < 500 && !finished; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            finished = done.getAsBoolean();
        }
        assertTrue(finished);
    }

    /** Buys the item through the DummyIAP activity that the purchase launches. */
    static void buy(Activity activity, String purchaseData) {
        // The purchase does not finish by itself: it starts DummyIAP, and only creating that
        // activity from the same intent completes it and sends OnPurchase.
        NativeProxy.purchase(activity, purchaseData, "Billing", "OnPurchase");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DummyIAP.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(DummyIAP.class, started).create();
    }

    @Test
    public void createIAPAndVersionAnswerUnity() throws Exception {
        NativeProxy.createIAP("dummy", true, "Billing", "OnCreate");
        assertEquals(0, lastReply("OnCreate").getInt("code"));
        // Only "dummy" is created in this environment; "google" answers code -1002.
        NativeProxy.createIAP("google", true, "Billing", "OnCreate");
        assertEquals(-1002, lastReply("OnCreate").getInt("code"));
        NativeProxy.getVersion("Billing", "OnVersion");
        assertEquals("1.0.0", lastReply("OnVersion").getString("version"));
    }

    @Test
    public void dummyPurchaseIsKeptUntilConsumed() throws Exception {
        NativeProxy.createIAP("dummy", false, "Billing", "OnCreate");
        buy(activity, GEM);
        // The reply's "purchase" field is a JSON string of its own; the transaction id comes back
        // as transactionIdOnMarket in string form.
        JSONObject purchase = new JSONObject(lastReply("OnPurchase").getString("purchase"));
        assertEquals("destiny.gem.100", purchase.getString("productId"));
        assertEquals("6000000001", purchase.getString("transactionIdOnMarket"));

        NativeProxy.getRemainTransactions(activity, "Billing", "OnRemain");
        JSONArray remain = lastReply("OnRemain").getJSONArray("purchases");
        assertEquals(1, remain.length());
        // The remaining list is wrapped as {"purchases": [...]} so exactly what was returned is
        // consumed.
        NativeProxy.consumeItems(activity, "{\"purchases\":" + remain + "}", "Billing", "OnConsume");
        assertEquals(0, lastReply("OnConsume").getInt("code"));
        NativeProxy.getRemainTransactions(activity, "Billing", "OnRemain");
        assertEquals(0, lastReply("OnRemain").getJSONArray("purchases").length());
    }

    @Test
    public void badPurchaseRequestsAreRefused() throws Exception {
        NativeProxy.createIAP("dummy", false, "Billing", "OnCreate");
        // An empty productId is refused with -1001 before any store activity is started.
        NativeProxy.purchase(activity, GEM.replace("destiny.gem.100", ""), "Billing", "OnPurchase");
        assertEquals(-1001, lastReply("OnPurchase").getInt("code"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        UnityPlayer.sent.clear();
        // Input that is not JSON gets no reply at all, which is why sent is cleared first.
        NativeProxy.purchase(activity, "{not json", "Billing", "OnPurchase");
        assertTrue(UnityPlayer.sent.isEmpty());
    }

    @Test
    public void skuListComesFromTheSkuServerAndIsCached() throws Exception {
        // The list comes back from the server asynchronously, hence the await.
        NativeProxy.skuList(activity, "{\"storeType\":\"dummy\",\"gameCode\":\"destiny\",\"kindType\":\"C\"}",
                "Billing", "OnSkuList");
        await(() -> !UnityPlayer.sent.isEmpty());
        JSONArray list = lastReply("OnSkuList").getJSONArray("skulist");
        assertEquals(2, list.length());
        assertEquals("destiny.gem.100", list.getJSONObject(0).getString("itemId"));
        // The whole list is cached under the store type "dummy", including destiny.gem.550, though
        // only the first item is checked by id.
        assertTrue(PreferencesManager.read(activity, "dummy", "skulist").contains("destiny.gem.550"));
    }

    @Test
    public void failedSkuListIsShownWhenTheAlertIsOn() throws Exception {
        NativeProxy.setUseSkuAlert(true);
        // An unknown game code fails with -2001; with the alert switch on, an AlertDialog is shown
        // as well.
        NativeProxy.skuList(activity, "{\"storeType\":\"dummy\",\"gameCode\":\"unknown\"}", "Billing", "OnSkuList");
        await(() -> !UnityPlayer.sent.isEmpty());
        assertEquals(-2001, lastReply("OnSkuList").getInt("code"));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void nmsLogsReachTheLogServer() throws Exception {
        BillingServices.nmsLogs.clear();
        // Points the log posts at the local server's nmslog path.
        NativeProxy.setNmsLogUrl("http://127.0.0.1:18080/billing/nmslog");
        NativeProxy.setUseNmsLog(true);
        NativeProxy.createIAP("dummy", false, "Billing", "OnCreate");
        // platformId is inserted as the first field of the purchase JSON and must show up in the
        // logs.
        buy(activity, GEM.replaceFirst("\\{", "{\"platformId\":\"pl-4410\","));
        NativeProxy.getRemainTransactions(activity, "Billing", "OnRemain");
        // Buying and then asking for the remaining transactions together yield two log posts, with
        // I_LogDetailId 23 and 22.
        await(() -> BillingServices.nmsLogs.size() == 2);
        String logs = BillingServices.nmsLogs.toString();
        assertTrue(logs, logs.contains("\"I_LogDetailId\":23") && logs.contains("\"I_LogDetailId\":22"));
        assertTrue(logs, logs.contains("destiny.gem.100") && logs.contains("\"platformId\":\"pl-4410\""));
    }
}
