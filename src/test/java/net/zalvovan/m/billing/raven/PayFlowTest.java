package net.zalvovan.m.billing.raven;

import static net.zalvovan.m.billing.raven.NativeProxyTest.await;
import static net.zalvovan.m.billing.raven.NativeProxyTest.buy;
import static net.zalvovan.m.billing.raven.NativeProxyTest.lastReply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.ext.NativeProxy;
import net.zalvovan.m.billing.raven.helper.PreferencesManager;
import net.zalvovan.m.billing.raven.impl.DummyIAP;
import net.zalvovan.m.billing.raven.internal.DataManager;
import net.zalvovan.m.billing.raven.pay.PayEnvironment;
import net.zalvovan.m.billing.raven.pay.PayTransaction;
import net.zalvovan.m.billing.raven.pay.PayView;
import net.zalvovan.m.billing.raven.pay.proxy.DeepLinkProxy;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.TransactionData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.GatewayPayments;

/** Deep links, the gateway's pay and remain flows, and anti-fraud, through the app's entry points. */
@RunWith(RobolectricTestRunner.class)
public class PayFlowTest {
    /**
     * A purchase link with every parameter a purchase needs; badLinksAreRefused renames or changes
     * one part at a time.
     */
    static final String BUY = "nmiap://purchase?storeType=dummy&gameCode=destiny&playerId=p1"
            + "&productCode=destiny.gem.100&callbackUri=billing/result";
    Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = NativeProxyTest.launch();
        // One remain flow at a time: the claim is freed only when a PayTransaction is finalized.
        Field worked = PayTransaction.class.getDeclaredField("isWorked");
        worked.setAccessible(true);
        worked.set(null, false);
    }

    static DeepLinkProxy open(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // create() alone is enough for the proxy to act on the link and start either its answer or
        // the store.
        return Robolectric.buildActivity(DeepLinkProxy.class, intent).create().get();
    }

    /** The next activity that the activity starts, waiting for it. */
    static Intent next(Activity from) throws Exception {
        // getNextStartedActivity removes the intent it returns, so the lambda keeps it in a list;
        // add returns true, making the condition true exactly when an intent appeared.
        List<Intent> started = new ArrayList<>();
        await(() -> {
            Intent intent = shadowOf(from).getNextStartedActivity();
            return intent != null && started.add(intent);
        });
        return started.get(0);
    }

    static int storedPurchases(Activity activity) {
        List<Purchase> stored = DataManager.loadTransactions(activity);
        // loadTransactions may give null, which counts as 0.
        return stored == null ? 0 : stored.size();
    }

    @Test
    public void skuListLinkIsAnsweredAndStored() throws Exception {
        DeepLinkProxy proxy = open("nmiap://skulist?storeType=dummy&gameCode=destiny&storedKey=gems"
                + "&callbackUri=billing/sku");
        Uri answer = next(proxy).getData();
        // Only the part before '?' is compared, since the query carries resultCode and storedKey.
        assertEquals("nmdestiny://billing/sku", answer.toString().substring(0, answer.toString().indexOf('?')));
        assertEquals("0", answer.getQueryParameter("resultCode"));
        assertEquals("gems", answer.getQueryParameter("storedKey"));
        // The list is stored under the storedKey from the link and read with a null store name.
        assertTrue(PreferencesManager.read(proxy, null, "gems").contains("destiny.gem.550"));
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void unpaidPurchaseIsAVerifyErrorAndStaysStored() throws Exception {
        DeepLinkProxy proxy = open(BUY);
        // A second purchase link while the first is still running is turned away at once with
        // -1002.
        DeepLinkProxy second = open(BUY);
        assertEquals("-1002", next(second).getData().getQueryParameter("resultCode"));
        assertTrue(second.isFinishing());

        Intent store = next(proxy);
        assertEquals(DummyIAP.class.getName(), store.getComponent().getClassName());
        // Without GatewayPayments.pay the purchase is not confirmed, so the answer is -2003 and
        // the purchase stays stored.
        Robolectric.buildActivity(DummyIAP.class, store).create();
        assertEquals("-2003", next(proxy).getData().getQueryParameter("resultCode"));
        assertEquals(1, storedPurchases(proxy));
    }

    @Test
    public void paidPurchaseIsConsumed() throws Exception {
        DeepLinkProxy proxy = open(BUY);
        Intent store = next(proxy);
        // The id comes from the store intent's extras and is marked paid before DummyIAP
        // completes, so the answer is 0 and nothing is left stored.
        GatewayPayments.pay(store.getLongExtra("transactionId", 0));
        Robolectric.buildActivity(DummyIAP.class, store).create();
        Uri answer = next(proxy).getData();
        assertEquals("nmdestiny", answer.getScheme());
        assertEquals("0", answer.getQueryParameter("resultCode"));
        assertEquals(0, storedPurchases(proxy));
    }

    @Test
    public void badLinksAreRefused() throws Exception {
        // A missing productCode or an unknown action is answered with -1001; with no callbackUri
        // there is nowhere to answer, so the proxy only finishes.
        assertEquals("-1001", next(open(BUY.replace("productCode", "product"))).getData().getQueryParameter("resultCode"));
        assertEquals("-1001", next(open(BUY.replace("//purchase", "//refund"))).getData().getQueryParameter("resultCode"));
        DeepLinkProxy noCallback = open(BUY.replace("callbackUri", "callback"));
        assertTrue(noCallback.isFinishing());
        assertNull(shadowOf(noCallback).getNextStartedActivity());
    }

    @Test
    public void antiFraudRunsTheRemainFlowOnItsOwnPurchases() throws Exception {
        NativeProxy.createIAP("dummy", false, "Billing", "OnCreate");
        // Stores two purchases, with ids 5000000001 and 6000000001; clearing sent leaves only the
        // anti-fraud reply to wait for.
        buy(activity, NativeProxyTest.GEM.replace("6000000001", "5000000001"));
        buy(activity, NativeProxyTest.GEM);
        UnityPlayer.sent.clear();

        NativeProxy.antiFraud(activity, "{\"storeType\":\"dummy\",\"gameCode\":\"destiny\",\"platformId\":\"p1\","
                + "\"platformCode\":\"G\"}", "Billing", "OnFraud");
        Intent started = next(activity);
        assertEquals(PayView.class.getName(), started.getComponent().getClassName());
        PayView payView = Robolectric.buildActivity(PayView.class, started).create().get();
        // The content view is the WebView, and its first loaded URL carries the game code.
        WebView page = (WebView) shadowOf(payView).getContentView();
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("gameCode=destiny"));
        payView.onBackPressed();
        assertFalse(payView.isFinishing());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "payview://return");

        await(() -> !UnityPlayer.sent.isEmpty());
        assertEquals(0, lastReply("OnFraud").getInt("code"));
        List<Purchase> left = DataManager.loadTransactions(activity);
        // Only the purchase with id 6000000001 is left; the one with 5000000001 went through the
        // remain flow.
        assertEquals(1, left.size());
        assertEquals(6000000001L, left.get(0).getTransactionId());
    }

    @Test
    public void backClosesAClosablePayViewAndAnswers() throws Exception {
        List<IAPResult> answers = new ArrayList<>();
        // setClosable(true) is what lets back finish the view; the callback is called afterwards,
        // which the await checks.
        PayView.startSelfPay(activity, new PayEnvironment.Builder().setClosable(true).build(activity),
                new TransactionData("dummy", "destiny", "p1"), '5', (result, resultData) -> answers.add(result));
        PayView payView = Robolectric.buildActivity(PayView.class, next(activity)).create().get();
        payView.onBackPressed();
        assertTrue(payView.isFinishing());
        await(() -> !answers.isEmpty());
    }
}
