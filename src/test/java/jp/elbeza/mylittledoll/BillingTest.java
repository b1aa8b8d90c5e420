/*
 * Tests BillingService under Robolectric, with products and purchases set up through
 * BillingClient's reset, addProduct, addPurchase and setPaid. It covers product listing, buying
 * and consuming, the failure results sent to native code, and the lines BillUtil appends to its
 * log file. The client and the BillingService singleton are cleared before and after each test, so
 * startBilling always builds a new service.
 */
package jp.elbeza.mylittledoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.elbeza.mylittledoll.billing.BillUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    @Before
    public void setUp() {
        BillingClient.reset();
        BillingService._instance = null;
        Robolectric.buildActivity(NativeActivity.class).setup();
        NativeLog.clear();
    }

    @After
    public void tearDown() {
        BillingClient.reset();
        BillingService._instance = null;
    }

    private static String lastCall(String prefix) {
        // Runs posted callbacks first, then returns the last matching call, or null when there is
        // none.
        shadowOf(Looper.getMainLooper()).idle();
        String found = null;
        for (String call : NativeLog.calls()) {
            if (call.startsWith(prefix)) found = call;
        }
        return found;
    }

    private static File logFile() throws Exception {
        Field f = BillUtil.class.getDeclaredField("logFile");
        f.setAccessible(true);
        // The path comes from BillUtil's private static field. Its parent directories are created
        // so that appends to the log can succeed.
        File file = new File((String) f.get(null));
        file.getAbsoluteFile().getParentFile().mkdirs();
        return file;
    }

    @Test
    public void listsBuysAndConsumes() throws Exception {
        File log = logFile();
        // The length before the test marks where this test's log lines begin.
        long before = log.length();
        // "left" is already owned when billing starts and gets consumed during setup, so nothing
        // is owned afterwards. That consume and the one after buying "a" give the two "Consume
        // successful" lines checked at the end.
        BillingClient.addPurchase("left");
        BillingClient.addProduct("a", "¥250", 2990000L, "JPY");
        BillingClient.setPaid("a");
        BillingService.startBilling();
        assertTrue(BillingClient.getOwnedPurchases().isEmpty());

        // Only "a" exists, so one entry is returned. Its price string passes through as given, and
        // 2990000 micros becomes 2, because 2.99 is truncated.
        BillingService.requestGetProductList("{\"list\":[\"a\",\"b\"]}");
        String list = lastCall("BillingService.nativeResponseProductList(");
        String prefix = "BillingService.nativeResponseProductList(true,";
        assertTrue(list, list.startsWith(prefix));
        // The JSON payload sits between the prefix and the closing parenthesis.
        JSONObject json = new JSONObject(list.substring(prefix.length(), list.length() - 1));
        assertTrue(json.getBoolean("success"));
        assertEquals(1, json.getJSONArray("data").length());
        JSONObject a = json.getJSONArray("data").getJSONObject(0);
        assertEquals("a", a.getString("productid"));
        assertEquals("¥250", a.getString("price"));
        assertEquals("JPY", a.getString("currencycode"));
        assertEquals(2, a.getLong("priceamount"));

        BillingService.requestBuyProduct("a", "c1");
        String buy = lastCall("BillingService.nativeResponseBuyProduct(");
        assertTrue(buy, buy.startsWith("BillingService.nativeResponseBuyProduct(true,{"));
        // The receipt runs from the first '{' to the last comma, and at least one character of the
        // last argument must follow that comma.
        String receipt = buy.substring(buy.indexOf('{'), buy.lastIndexOf(','));
        assertEquals("a", new JSONObject(receipt).getString("productId"));
        assertTrue(buy.lastIndexOf(',') < buy.length() - 2);
        // Buying consumes the purchase, so nothing stays owned.
        assertTrue(BillingClient.getOwnedPurchases().isEmpty());

        byte[] bytes = Files.readAllBytes(log.toPath());
        // Decodes only the bytes appended since the start of the test.
        String text = new String(bytes, (int) before, bytes.length - (int) before, StandardCharsets.UTF_8);
        assertTrue(text, text.contains(" : billing / Setup successful. Querying inventory."));
        assertTrue(text, text.contains(" : billing/Purchase from google successful."));
        // Splitting with limit -1 keeps trailing empty parts, so the number of parts minus one
        // equals the number of occurrences.
        assertEquals(text, 2, text.split("Consume successful", -1).length - 1);
    }

    @Test
    public void failuresReachTheGame() throws Exception {
        BillingService.startBilling();
        // Buying before any product is listed fails with the message key aos.billing.msg2 and an
        // empty receipt.
        BillingService.requestBuyProduct("a", "c1");
        assertEquals("BillingService.nativeResponseBuyProduct(false,aos.billing.msg2,)",
                lastCall("BillingService.nativeResponseBuyProduct("));

        // A list naming only unknown products gives ecode 1000 with a fixed message.
        BillingService.requestGetProductList("{\"list\":[\"z\"]}");
        assertEquals("BillingService.nativeResponseProductList(false,{\"ecode\":1000,\"msg\":\"商品がありません。\"})",
                lastCall("BillingService.nativeResponseProductList("));
        // A body that is a JSON array rather than an object also gives ecode 1000; its message
        // starts with fixed text and a newline.
        BillingService.requestGetProductList("[\"a\"]");
        String sent = lastCall("BillingService.nativeResponseProductList(false,");
        JsonNode error = new ObjectMapper().readTree(sent.substring(sent.indexOf(',') + 1, sent.length() - 1));
        assertEquals(1000, error.get("ecode").asInt());
        assertTrue(error.get("msg").asText().startsWith("データの送信に失敗しました。\n"));

        // The product is listed first so that the buy reaches the client. It was never marked
        // paid, so the buy fails with empty message and receipt, and nothing is owned.
        BillingClient.addProduct("a", "¥120", 120000000L, "JPY");
        BillingService.requestGetProductList("{\"list\":[\"a\"]}");
        NativeLog.clear();
        BillingService.requestBuyProduct("a", "c2");
        assertEquals("BillingService.nativeResponseBuyProduct(false,,)", lastCall("BillingService.nativeResponseBuyProduct("));
        assertTrue(BillingClient.getOwnedPurchases().isEmpty());
    }
}
