/*
 * Tests the point-store purchase calls against a PointStoreServer that signs with a fresh RSA key
 * pair and holds items, points and purchases. Its URLs are written into AppConfig's static
 * endpoint fields before launch. Afterwards PurchaseStore.keyPrefix is replaced with the server's
 * Base64 public key. Confirmation and failure dialogs are DialogFragments, found by tag and
 * pressed through press, and results are read from a spy on the native interface.
 */
package jp.co.talrovo.kineticlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.co.talrovo.dialog.AppUtils;
import jp.co.talrovo.vaanigemalib.AppConfig;
import pointstore.PointStoreServer;

/** The point store through the engine of the launched start, against the store's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PointStoreTest {
    private PointStoreServer store;
    private ActivityController<GameActivity> controller;
    private KineticNativeInterface natives;
    private KineticJavaInterface java;

    @Before
    public void setUp() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // A new 2048-bit pair is made for every test, so no key carries over between tests.
        KeyPair keys = generator.generateKeyPair();
        store = new PointStoreServer(keys);
        // Prices are 300 and 200, which the point tests below depend on.
        store.addItem("sword", "剣", "よく切れる", 300);
        store.addItem("shield", "盾", "かたい", 200);
        String api = store.url() + "api/";
        AppConfig.nonceUrl = api + "iai/3/nonce";
        AppConfig.inAppItemsUrl = api + "iai/3/in_app_items";
        AppConfig.purchaseProductUrl = api + "iai/3/purchase/product";
        AppConfig.purchaseInAppItemUrl = api + "iai/3/purchase/in_app_item";
        AppConfig.chargeUrl = store.url() + "charge/";

        // Launched after AppConfig is set, so the engine uses the store's URLs from the start.
        controller = Launch.launch();
        // Must come after launch, because GameActivity.onCreate writes keyPrefix from resources
        // and would overwrite it.
        PurchaseStore.keyPrefix = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        natives = Launch.watch(Launch.engine(controller.get()));
        java = natives.m_java_interface;
    }

    @After
    public void tearDown() {
        store.stop();
        Launch.stopServer();
    }

    private void runUntil(String call, long times) {
        Launch.idleUntil(() -> Launch.calls(natives, call) == times);
    }

    /** The confirmation fragment's dialog with this tag, once it shows. */
    private AlertDialog showing(String tag) {
        Launch.idleUntil(() -> {
            DialogFragment fragment = (DialogFragment) controller.get().getFragmentManager().findFragmentByTag(tag);
            // Waits until the fragment exists, has a dialog, and that dialog is showing.
            return fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing();
        });
        return (AlertDialog) ((DialogFragment) controller.get().getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Presses a button of the confirmation fragment with this tag, once it shows. */
    private void press(String tag, int which) {
        AlertDialog dialog = showing(tag);
        // The message is recorded before the click so that later asserts can read it.
        lastMessage = shadowOf(dialog).getMessage().toString();
        dialog.getButton(which).performClick();
        Launch.idle();
    }

    /**
     * The message of the dialog most recently pressed through press.
     */
    private String lastMessage;

    @Test
    public void checkItemInHandFollowsEveryPageAndClosesTheDialogs() throws Exception {
        store.addPurchase("shield");
        store.addPurchase("sword");
        java.market_func_check_item_in_hand("sword", 0);
        runUntil("JniMarketFuncOnSuccessOnCheckItemInHand", 1);
        // "sword" is among the two purchases, so success is reported with 1.
        verify(natives).JniMarketFuncOnSuccessOnCheckItemInHand(1);
        // No progress dialog remains after the call finishes.
        assertNull(AppUtils.progressDialog);

        java.market_func_check_item_in_hand("bow", 1);
        runUntil("JniMarketFuncOnSuccessOnCheckItemInHand", 2);
        verify(natives).JniMarketFuncOnSuccessOnCheckItemInHand(0);

        // A server that answers no JSON.
        Launch.serve("/data/broken", "not json");
        // Points the nonce request at a Launch route whose body is not JSON; the error message
        // ends with that raw body.
        AppConfig.nonceUrl = "http://127.0.0.1:18080/data/broken";
        java.market_func_check_item_in_hand("sword", 0);
        runUntil("JniMarketFuncOnErrorOnCheckItemInHand", 1);
        verify(natives).JniMarketFuncOnErrorOnCheckItemInHand("受信データの解析に失敗しました。not json");

        // An error status with no body.
        AppConfig.nonceUrl = "http://127.0.0.1:18080/data/none";
        // No route exists for this path, so Launch's server answers 404 with no body; the message
        // holds the status and a trailing newline.
        java.market_func_check_item_in_hand("sword", 0);
        runUntil("JniMarketFuncOnErrorOnCheckItemInHand", 2);
        verify(natives).JniMarketFuncOnErrorOnCheckItemInHand("HTTP エラーです。(404)\n");
    }

    @Test
    public void purchaseAsksThenBuysWithPoints() throws Exception {
        store.setPoints(500);
        java.market_func_purchase_item("sword", 0);
        press("purchase_item()", DialogInterface.BUTTON_POSITIVE);
        // The confirmation shows the item's title and its price of 300.
        assertEquals("剣（￥300）を購入しますか？", lastMessage);
        runUntil("JniMarketFuncOnSuccessOnPurchaseItem", 1);
        assertTrue(store.owns("sword"));
        // 500 points minus the 300 price leaves 200.
        assertEquals(200, store.getPoints());
    }

    @Test
    public void purchaseBranches() throws Exception {
        // Too few points: the charge dialog, whose button opens the charge page, and cancel.
        java.market_func_purchase_item("sword", 0);
        // The first press confirms the purchase, and the second press, on a dialog with the same
        // tag, answers the not-enough-points question.
        press("purchase_item()", DialogInterface.BUTTON_POSITIVE);
        press("purchase_item()", DialogInterface.BUTTON_POSITIVE);
        assertEquals("ポイントが足りません！チャージを行いますか？", lastMessage);
        runUntil("JniMarketFuncOnCancelOnPurchaseItem", 1);
        Intent charge = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, charge.getAction());
        // The charge page is opened with ACTION_VIEW on AppConfig.chargeUrl.
        assertEquals(AppConfig.chargeUrl, charge.getDataString());
        assertFalse(store.owns("sword"));

        // Back leaves the confirmation up; Cancel on it.
        java.market_func_purchase_item("sword", 0);
        // Back leaves the confirmation showing, so the Cancel press that follows finds the same
        // dialog.
        showing("purchase_item()").onBackPressed();
        Launch.idle();
        press("purchase_item()", DialogInterface.BUTTON_NEGATIVE);
        runUntil("JniMarketFuncOnCancelOnPurchaseItem", 2);

        // Already owned.
        store.addPurchase("shield");
        java.market_func_purchase_item("shield", 0);
        press("purchase_item()", DialogInterface.BUTTON_POSITIVE);
        runUntil("JniMarketFuncOnErrorOnPurchaseItem", 1);
        // An owned item is refused with its own error message after confirmation.
        verify(natives).JniMarketFuncOnErrorOnPurchaseItem("既に所持しているアイテムです。");
    }

    @Test
    public void startPurchaseSavesForThisDeviceAndCheckPurchaseSeesIt() throws Exception {
        // Before any purchase, check_purchase gives 0x38.
        assertEquals(0x38, java.check_purchase("shield"));
        store.addPurchase("shield");
        // "shield" is already owned on the server, so this ends with 10 and no confirmation to
        // press.
        java.start_purchase(0, "shield", "");
        runUntil("JniOnEndPurchase", 1);
        verify(natives).JniOnEndPurchase(10);
        assertEquals(0x4f, java.check_purchase("shield"));

        store.setPoints(300);
        java.start_purchase(0, "sword", "");
        // With 300 points, "sword" is confirmed and then bought, which also ends with 10.
        press("purchase_item()", DialogInterface.BUTTON_POSITIVE);
        runUntil("JniOnEndPurchase", 2);
        verify(natives, org.mockito.Mockito.times(2)).JniOnEndPurchase(10);
        assertEquals(0x4f, java.check_purchase("sword"));

        // An unknown item fails: OK on the failure dialog gives 11.
        java.start_purchase(0, "bow", "");
        // The failure dialog's tag is "purchase_item" without parentheses, unlike the
        // confirmation's.
        press("purchase_item", DialogInterface.BUTTON_POSITIVE);
        assertEquals("アイテムが見つかりません。(bow)", lastMessage);
        runUntil("JniOnEndPurchase", 3);
        verify(natives).JniOnEndPurchase(11);

        // Cancel on the confirmation gives 12.
        java.start_purchase(0, "sword2", "");
        // The item is added only after start_purchase returns, and the confirmation still appears,
        // so the test relies on the lookup happening later than the call.
        store.addItem("sword2", "名剣", "", 1);
        press("purchase_item()", DialogInterface.BUTTON_NEGATIVE);
        runUntil("JniOnEndPurchase", 4);
        verify(natives).JniOnEndPurchase(12);
        assertEquals(0x38, java.check_purchase("sword2"));
        // start_purchase reports only through JniOnEndPurchase, never through the market success
        // callback.
        verify(natives, never()).JniMarketFuncOnSuccessOnPurchaseItem();
    }
}
