/*
 * Drives GooglePlayBillingProvider's static entry points under Robolectric and checks the JSON
 * that each callback receives. Tests run in name order: a_ first sees the provider with no client
 * and then creates it, and later tests reuse the same activity and client through activity().
 * Results arrive as JSON strings appended to lists, which await polls while it runs the main
 * looper. Here the client reports billing as unavailable, so most calls expect resultCode 7.
 */
package com.zalvovan.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.zalvovan.googleplay.internal.Log;
import com.zalvovan.metaworld.MetaWorldActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The provider is one object for the process, so the client is created once, in the first test. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GooglePlayBillingProviderTest {
    /**
     * Passed to createBillingClient as the purchase listener, so results of purchase() from any
     * test collect here; it is synchronized because await reads it while callbacks add to it.
     */
    static final List<String> purchaseResults = Collections.synchronizedList(new ArrayList<>());
    /**
     * Static so it outlives each test instance; JUnit creates a new instance for every test
     * method.
     */
    static Activity activity;

    /**
     * Tries up to 500 rounds of idling the main looper and sleeping 10 ms, about 5 s in all, then
     * removes and parses the oldest result. If none came, remove(0) throws and the test fails.
     */
    static JSONObject await(List<String> results) throws Exception {
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return new JSONObject(results.remove(0));
    }

    /**
     * Checks the three fixed keys of a response.
     */
    static void assertResult(JSONObject json, int code, String message, int detailCode) throws Exception {
        assertEquals(code, json.getInt("resultCode"));
        assertEquals(message, json.getString("resultMessage"));
        assertEquals(detailCode, json.getInt("detailCode"));
    }

    /**
     * Builds the activity and billing client only on the first call; later calls reuse both, so
     * the client made in a_ serves the remaining tests.
     */
    Activity activity() {
        if (activity == null) {
            activity = Robolectric.buildActivity(MetaWorldActivity.class).setup().get();
            GooglePlayBillingProvider.createBillingClient(activity, purchaseResults::add);
        }
        return activity;
    }

    @Test
    public void a_clientIsCreatedAndConnectsWithTheClientsAnswer() throws Exception {
        List<String> results = new ArrayList<>();
        // With no client created yet, the answer is code 4 with detail -1.
        GooglePlayBillingProvider.startConnection(results::add);
        assertResult(await(results), 4, "BillingClient was not created.", -1);
        assertFalse(GooglePlayBillingProvider.isBillingClientReady());

        activity();
        // Connecting again after the client exists passes on the client's answer: code 7, with
        // billing code 3 as the detail and its debug text in parentheses.
        GooglePlayBillingProvider.startConnection(results::add);

        assertResult(await(results), 7, "Market error occurred. (Billing service unavailable on device.)", 3);
        assertFalse(GooglePlayBillingProvider.isBillingClientReady());
    }

    @Test
    public void b_skuListPassesOnTheClientsAnswer() throws Exception {
        activity();
        List<String> results = new ArrayList<>();
        // A well-formed request still gets code 7 and an empty skuDetails array, because the
        // client's failure is passed on.
        GooglePlayBillingProvider.getSkuList("{\"skuType\":\"inapp\",\"skuList\":[\"gem_100\"]}", results::add);

        JSONObject json = await(results);
        assertEquals(7, json.getInt("resultCode"));
        assertEquals(0, json.getJSONArray("skuDetails").length());
    }

    @Test
    public void c_purchaseResultReachesThePurchaseListener() throws Exception {
        // purchase takes no callback, so its result goes to the listener given to
        // createBillingClient, which is purchaseResults.
        GooglePlayBillingProvider.purchase(activity(), "{\"skuType\":\"inapp\",\"sku\":\"gem_100\",\"playerId\":\"p1\",\"profileId\":\"f1\"}");

        JSONObject json = await(purchaseResults);
        assertEquals(7, json.getInt("resultCode"));
        assertEquals(0, json.getJSONArray("purchases").length());
    }

    @Test
    public void d_consumeEchoesTheToken() throws Exception {
        activity();
        List<String> results = new ArrayList<>();
        // The answer echoes the request's token even though the client failed.
        GooglePlayBillingProvider.consume("{\"purchaseToken\":\"token-1\"}", results::add);

        JSONObject json = await(results);
        assertEquals(7, json.getInt("resultCode"));
        assertEquals("token-1", json.getString("purchaseToken"));
    }

    @Test
    public void e_remainTransactionsPassOnTheClientsAnswer() throws Exception {
        activity();
        List<String> results = new ArrayList<>();
        GooglePlayBillingProvider.getRemainTransactions("{\"skuType\":\"inapp\"}", results::add);

        JSONObject json = await(results);
        assertEquals(7, json.getInt("resultCode"));
        assertEquals(0, json.getJSONArray("purchases").length());
    }

    @Test
    public void f_badRequestsAnswerWithTheirErrorAndDataKey() throws Exception {
        activity();
        List<String> results = new ArrayList<>();
        // "{" cannot be parsed, which gives code 2 along with an empty skuDetails array.
        GooglePlayBillingProvider.getSkuList("{", results::add);
        JSONObject parsing = await(results);
        assertEquals(2, parsing.getInt("resultCode"));
        assertEquals(0, parsing.getJSONArray("skuDetails").length());
        GooglePlayBillingProvider.getSkuList("{\"skuType\":\"\",\"skuList\":[\"a\"]}", results::add);
        // The message spells the field skyType, and the assert matches it as written.
        assertResult(await(results), 3, "Request parameter is invalid. (skyType is empty.)", -1);
        GooglePlayBillingProvider.getSkuList("{\"skuType\":\"inapp\",\"skuList\":[]}", results::add);
        assertEquals("Request parameter is invalid. (skuList is empty.)", await(results).getString("resultMessage"));

        // A missing purchaseToken gives code 2 and echoes the token as ""; an empty token gets the
        // invalid-parameter message instead.
        GooglePlayBillingProvider.consume("{}", results::add);
        JSONObject consume = await(results);
        assertEquals(2, consume.getInt("resultCode"));
        assertEquals("", consume.getString("purchaseToken"));
        GooglePlayBillingProvider.consume("{\"purchaseToken\":\"\"}", results::add);
        assertEquals("Request parameter is invalid. (purchaseToken is empty.)", await(results).getString("resultMessage"));

        // A JSON array instead of an object gives code 2.
        GooglePlayBillingProvider.getRemainTransactions("[]", results::add);
        assertEquals(2, await(results).getInt("resultCode"));
        // An empty skuType still gets an empty purchases array back.
        GooglePlayBillingProvider.getRemainTransactions("{\"skuType\":\"\"}", results::add);
        assertEquals(0, await(results).getJSONArray("purchases").length());

        // A request without sku, playerId and profileId gives code 2 through the purchase
        // listener.
        GooglePlayBillingProvider.purchase(activity(), "{\"skuType\":\"inapp\"}");
        assertEquals(2, await(purchaseResults).getInt("resultCode"));
        // Each round sets one field to "" and the rest to "x", for example {skuType:"", sku:"x",
        // playerId:"x", profileId:"x"}, and expects code 3 with a message ending in that field's
        // name.
        String[] fields = {"skuType", "sku", "playerId", "profileId"};
        for (String empty : fields) {
            JSONObject request = new JSONObject();
            for (String field : fields) request.put(field, field.equals(empty) ? "" : "x");
            GooglePlayBillingProvider.purchase(activity(), request.toString());
            JSONObject json = await(purchaseResults);
            assertEquals(3, json.getInt("resultCode"));
            // For skuType the message names skyType, so that case is mapped before the comparison.
            assertTrue(json.getString("resultMessage").endsWith((empty.equals("skuType") ? "skyType" : empty) + " is empty.)"));
            assertEquals(0, json.getJSONArray("purchases").length());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void g_purchaseUpdatesMapToResults() throws Exception {
        List<String> results = new ArrayList<>();
        // Replaces the private static purchase callback by reflection, so results from
        // onPurchasesUpdated land in this local list instead of purchaseResults.
        Field callback = GooglePlayBillingProvider.class.getDeclaredField("purchaseCallback");
        callback.setAccessible(true);
        callback.set(null, (Function1<String, Unit>) result -> { results.add(result); return Unit.INSTANCE; });
        // Built from purchase JSON and a signature; its productIds come back as skus in the
        // result.
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\",\"productIds\":[\"gem_100\"],\"purchaseToken\":\"tok\","
                + "\"purchaseState\":1,\"purchaseTime\":1700000000000}", "sig");

        // Billing code 0 maps to resultCode 0, "Success." and detail 0.
        GooglePlayBillingProvider.INSTANCE.onPurchasesUpdated(billingResult(0, ""), List.of(purchase));
        JSONObject ok = await(results);
        assertResult(ok, 0, "Success.", 0);
        JSONObject bought = ok.getJSONArray("purchases").getJSONObject(0);
        assertEquals("gem_100", bought.getJSONArray("skus").getString(0));
        assertEquals("tok", bought.getString("purchaseToken"));
        assertEquals(1700000000000L, bought.getLong("purchaseTime"));

        // Billing code 1 maps to resultCode 1 with detail -1, and the debug text is not shown;
        // null purchases are accepted.
        GooglePlayBillingProvider.INSTANCE.onPurchasesUpdated(billingResult(1, "x"), null);
        assertResult(await(results), 1, "User canceled.", -1);
        // Other codes, here 6, map to resultCode 7, with the debug message in parentheses and the
        // billing code as the detail.
        GooglePlayBillingProvider.INSTANCE.onPurchasesUpdated(billingResult(6, "boom"), null);
        assertResult(await(results), 7, "Market error occurred. (boom)", 6);
    }

    static BillingResult billingResult(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    @Test
    public void h_responseJsonPutsDataAfterTheFixedKeys() throws Exception {
        // data holds resultCode 42, which replaces the fixed 5 because data keys are written after
        // the fixed ones.
        JSONObject json = new GooglePlayBillingResponse(5, "Not ready.", 9, null, Map.of("resultCode", 42, "extra", "e")).encodeToJson();

        assertEquals(42, json.getInt("resultCode"));
        assertEquals("Not ready.", json.getString("resultMessage"));
        assertEquals(9, json.getInt("detailCode"));
        assertEquals("e", json.getString("extra"));
    }

    @Test
    public void i_useLogSettingTurnsLogOn() {
        // "TRUE" turns logging on, so the setting is not matched by case.
        activity().getSharedPreferences("cpp_native_shared", Context.MODE_PRIVATE).edit().putString("UseLog", "TRUE").commit();
        // Each createBillingClient call reads the setting again, so a second call can switch
        // logging back off.
        GooglePlayBillingProvider.createBillingClient(activity(), purchaseResults::add);
        assertTrue(Log.INSTANCE.getUseLog());

        activity().getSharedPreferences("cpp_native_shared", Context.MODE_PRIVATE).edit().putString("UseLog", "no").commit();
        GooglePlayBillingProvider.createBillingClient(activity(), purchaseResults::add);
        assertFalse(Log.INSTANCE.getUseLog());
    }
}
