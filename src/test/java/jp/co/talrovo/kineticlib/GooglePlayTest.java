/*
 * Drives the Google Play billing calls of KineticJavaInterface against an
 * IInAppBillingService.Stub whose offer and own calls set what is sold and what the user holds.
 * Each result the engine reports is checked on a Mockito spy of its native interface. Billing is
 * started in setUp. Tests that expect success hand the stub to GooglePlayBilling's static
 * ServiceConnection; the test that never binds sees every request fail with -4 and NOT_LICENSED.
 * tearDown disconnects that connection so the next test starts unbound.
 */
package jp.co.talrovo.kineticlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.talrovo.billing.GooglePlayBilling;

/** Google Play billing through the engine of the launched start, behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayTest {
    private static final String NOT_LICENSED = "Google Play の認証が通っていません。";
    private GameActivity activity;
    private KineticNativeInterface natives;
    private KineticJavaInterface java;
    private IInAppBillingService.Stub play;

    @Before
    public void setUp() throws Exception {
        activity = Launch.launch().get();
        KineticEngine engine = Launch.engine(activity);
        // The store is the one GameActivity.onCreate gave the base class.
        assertTrue(engine.store instanceof GooglePlayBilling);
        // The spy replaces the engine's native interface before billing starts, so every callback
        // from here on is recorded.
        natives = Launch.watch(engine);
        java = natives.m_java_interface;
        java.google_play_func_start_up();
        // With a condition that is already true, idleUntil just drains the main looper once.
        Launch.idleUntil(() -> true);
        play = new IInAppBillingService.Stub(activity);
    }

    @After
    public void tearDown() {
        // Disconnects the shared static connection before the server stops, so no stub stays bound
        // into the next test.
        connection().onServiceDisconnected(null);
        Launch.stopServer();
    }

    private static ServiceConnection connection() {
        // Read with a null target, because serviceConnection is a static field.
        return (ServiceConnection) Launch.field(GooglePlayBilling.class, "serviceConnection", null);
    }

    /** The test's own call: the billing stand-in becomes the bound service, as a bind would make it. */
    private void bindPlay() {
        connection().onServiceConnected(null, play);
    }

    private void runUntil(String call, long times) {
        // Counts are cumulative over the test, so a second wait on the same callback passes 2.
        Launch.idleUntil(() -> Launch.calls(natives, call) == times);
    }

    @Test
    public void theLicenceIsRefusedSoEveryRequestFails() {
        java.google_play_func_get_item_info("gem");
        runUntil("JniGooglePlayFuncOnFinishOnGetItemInfo", 1);
        verify(natives).JniGooglePlayFuncOnFinishOnGetItemInfo(-4, NOT_LICENSED);
        java.google_play_func_purchase_item("gem", 1);
        runUntil("JniGooglePlayFuncOnFinishOnPurchaseItem", 1);
        verify(natives).JniGooglePlayFuncOnFinishOnPurchaseItem(-4, NOT_LICENSED);
        java.google_play_func_check_item_in_hand("gem");
        runUntil("JniGooglePlayFuncOnFinishOnCheckItemInHand", 1);
        verify(natives).JniGooglePlayFuncOnFinishOnCheckItemInHand(-4, 0, NOT_LICENSED);
        // A local check of an item never bought gives 0x38.
        assertEquals(0x38, java.google_play_func_check_item_in_hand_local("gem"));
    }

    @Test
    public void itemInfoIsReadByIndex() throws Exception {
        bindPlay();
        play.offer("gem", "Gem", "Shiny", "¥120");
        play.offer("coin", "Coin", "Round", "¥240");
        // Item ids go in as one comma-separated string, and success is reported as 1 with an empty
        // message.
        java.google_play_func_get_item_info("gem,coin");
        runUntil("JniGooglePlayFuncOnFinishOnGetItemInfo", 1);
        verify(natives).JniGooglePlayFuncOnFinishOnGetItemInfo(1, "");
        assertEquals(2, java.google_play_func_get_item_num());
        // Index 1 is the second id in request order, and the out-of-range index 2 below gives an
        // empty string.
        assertEquals("coin", java.google_play_func_get_item_id_for_index(1));
        assertEquals("Coin", java.google_play_get_item_title_for_index(1));
        assertEquals("Round", java.google_play_get_item_description_for_index(1));
        assertEquals("¥240", java.google_play_get_item_price_for_index(1));
        assertEquals("", java.google_play_func_get_item_id_for_index(2));
    }

    @Test
    public void purchaseStartsTheBuyIntentAndItsResultSavesTheItem() throws Exception {
        bindPlay();
        play.offer("gem", "Gem", "Shiny", "¥120");
        java.google_play_func_purchase_item("gem", 1);
        Launch.idleUntil(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        // The purchase starts Google Play's buy screen through an IntentSender with request code
        // 1001.
        assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        String data = new JSONObject().put("productId", "gem").put("purchaseToken", "token-1").toString();
        // Feeds back what Google Play returns on success: response code 0, the purchase JSON and
        // its signature.
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "sig-1"));
        // Verified with no idle in between, so the success callback comes from within
        // onActivityResult itself.
        verify(natives).JniGooglePlayFuncOnFinishOnPurchaseItem(1, "");
        // The looper is drained before the local state is read.
        Launch.idleUntil(() -> true);
        assertEquals(0x4f, java.google_play_func_check_item_in_hand_local("gem"));
        assertEquals(data, java.google_play_func_get_purchase_data("gem"));
        assertEquals("sig-1", java.google_play_func_get_purchase_signature("gem"));
        // The token is taken from the purchaseToken field of the saved JSON, and an item not
        // bought gives an empty string.
        assertEquals("token-1", java.google_play_func_get_purchase_token("gem"));
        assertEquals("", java.google_play_func_get_purchase_token("coin"));
    }

    @Test
    public void useItemAndCheckInHandAskWhatIsOwned() throws Exception {
        bindPlay();
        play.own("gem", "token-1", "sig-1");
        java.google_play_func_check_item_in_hand("gem");
        runUntil("JniGooglePlayFuncOnFinishOnCheckItemInHand", 1);
        // The second argument is 1 while the item is owned and 0 after it is used below.
        verify(natives).JniGooglePlayFuncOnFinishOnCheckItemInHand(1, 1, "");
        assertEquals(0x4f, java.google_play_func_check_item_in_hand_local("gem"));

        java.google_play_func_use_item("gem");
        runUntil("JniGooglePlayFuncOnFinishOnUseItem", 1);
        verify(natives).JniGooglePlayFuncOnFinishOnUseItem(1, "");
        // Using the item clears it locally too, so the check drops from 0x4f back to 0x38.
        assertEquals(0x38, java.google_play_func_check_item_in_hand_local("gem"));

        java.google_play_func_check_item_in_hand("gem");
        runUntil("JniGooglePlayFuncOnFinishOnCheckItemInHand", 2);
        verify(natives).JniGooglePlayFuncOnFinishOnCheckItemInHand(1, 0, "");
    }

    @Test
    public void purchaseAndUseBranches() throws Exception {
        bindPlay();
        // Owned already: the buy intent is refused with 7, which counts as bought.
        play.own("gem", "token-1", "sig-1");
        // Owned before the buy, so success comes back with no buy screen shown.
        java.google_play_func_purchase_item("gem", 1);
        runUntil("JniGooglePlayFuncOnFinishOnPurchaseItem", 1);
        verify(natives).JniGooglePlayFuncOnFinishOnPurchaseItem(1, "");

        // An item the store does not offer.
        java.google_play_func_purchase_item("coin", 0);
        runUntil("JniGooglePlayFuncOnFinishOnPurchaseItem", 2);
        // An item the stub does not offer fails with -4 and a message that ends in error code 4.
        verify(natives).JniGooglePlayFuncOnFinishOnPurchaseItem(-4, "アイテム購入処理でエラーが発生しました。購入できないアイテムです。（エラーコード：4）");

        // The user backs out of Google Play's screen; then Google Play says the item is owned.
        play.offer("star", "Star", "", "¥100");
        java.google_play_func_purchase_item("star", 0);
        Launch.idleUntil(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        // A cancel with no result data reports -2.
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        verify(natives).JniGooglePlayFuncOnFinishOnPurchaseItem(-2, "");
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 7));
        // A cancel whose RESPONSE_CODE is 7 still reports success; times(2) also counts the
        // earlier "gem" purchase.
        verify(natives, org.mockito.Mockito.times(2)).JniGooglePlayFuncOnFinishOnPurchaseItem(1, "");
        assertEquals(0x4f, java.google_play_func_check_item_in_hand_local("star"));

        // Using an item that is not owned.
        java.google_play_func_use_item("coin");
        runUntil("JniGooglePlayFuncOnFinishOnUseItem", 1);
        // Using an item that is not held fails with -4 and its own message.
        verify(natives).JniGooglePlayFuncOnFinishOnUseItem(-4, "アイテムの消費処理に失敗しました。アイテムを所持していません。");
    }
}
