/*
 * Checks the SecureStore plugin through Host.call. It covers the auth values, which are read and
 * written as one record, plain items, the access code, and the move of legacy items into the auth
 * record. It also covers reset and the rejection of calls when the encrypted store cannot be
 * opened. Each test starts a fresh Host, and unwritten values read back as empty strings.
 */
package welteren.capacitor.securestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import de.elritra.timeoffice.start.Host;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureStorePluginTest {
    private static final String BARCODE_CUSTOMER = "11111111-1111-1111-1111-111111111111";
    private static final String BARCODE_EMPLOYEE = "22222222-2222-2222-2222-222222222222";
    /**
     * Auth record as read when nothing is stored: each of the five fields is an empty string.
     */
    private static final String EMPTY_AUTH =
            "{\"customerId\":\"\",\"employeeId\":\"\",\"username\":\"\",\"password\":\"\",\"middlewareUrl\":\"\"}";

    private Host host;

    @Before
    public void start() {
        host = new Host();
    }

    private JSONObject call(String method, String options) throws Exception {
        return host.call("SecureStore", method, new JSONObject(options), null);
    }

    private String data(String method, String options) throws Exception {
        return call(method, options).getJSONObject("data").toString();
    }

    private void writeItem(String key, String value) throws Exception {
        // Building the options with JSONObject means keys and values need no quoting by hand.
        call("writeItem", new JSONObject().put("key", key).put("value", value).toString());
    }

    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void writtenAuthValuesReadBackAndMissingOnesAreEmpty() throws Exception {
        assertEquals(EMPTY_AUTH, data("readAuthValues", "{}"));
        assertEquals("{\"success\":true}", data("writeAuthValues",
                "{values: {customerId: 'c-1', employeeId: 'e-7', username: 'anna', password: 'secret', middlewareUrl: 'mw.example'}}"));
        assertEquals("{\"customerId\":\"c-1\",\"employeeId\":\"e-7\",\"username\":\"anna\",\"password\":\"secret\",\"middlewareUrl\":\"mw.example\"}",
                data("readAuthValues", "{}"));

        // writeAuthValues replaces the whole record, so fields left out of the call read back
        // empty rather than keeping their earlier values.
        data("writeAuthValues", "{values: {username: 'ben'}}");
        assertEquals("{\"customerId\":\"\",\"employeeId\":\"\",\"username\":\"ben\",\"password\":\"\",\"middlewareUrl\":\"\"}",
                data("readAuthValues", "{}"));
    }

    @Test
    public void legacyBarcodeAndCredentialsMoveToTheNewKeys() throws Exception {
        // The legacy barcode is the customer UUID directly followed by the employee UUID, 72
        // characters in all, and the credentials are base64 of username:password.
        writeItem("barcode", BARCODE_CUSTOMER + BARCODE_EMPLOYEE);
        writeItem("credentials", base64("anna:secret"));

        String moved = "{\"customerId\":\"" + BARCODE_CUSTOMER + "\",\"employeeId\":\"" + BARCODE_EMPLOYEE
                + "\",\"username\":\"anna\",\"password\":\"secret\",\"middlewareUrl\":\"\"}";
        // This read splits both legacy items into the record's fields and empties them; the second
        // read shows the values are now kept under the new keys.
        assertEquals(moved, data("readAuthValues", "{}"));
        assertEquals("{\"key\":\"barcode\",\"value\":\"\"}", data("readItem", "{key: 'barcode'}"));
        assertEquals("{\"key\":\"credentials\",\"value\":\"\"}", data("readItem", "{key: 'credentials'}"));
        assertEquals(moved, data("readAuthValues", "{}"));
    }

    @Test
    public void legacyValuesOfAnotherFormStay() throws Exception {
        // A barcode holding one UUID, and credentials with two colons or with none, are not moved:
        // the record stays empty and the barcode keeps its value.
        writeItem("barcode", BARCODE_CUSTOMER);
        writeItem("credentials", base64("anna:sec:ret"));
        assertEquals(EMPTY_AUTH, data("readAuthValues", "{}"));
        assertEquals(BARCODE_CUSTOMER, call("readItem", "{key: 'barcode'}").getJSONObject("data").getString("value"));

        writeItem("credentials", base64("anna"));
        assertEquals(EMPTY_AUTH, data("readAuthValues", "{}"));
    }

    @Test
    public void itemsReadBackAndUnwrittenOnesAreEmpty() throws Exception {
        assertEquals("{\"success\":true}", data("writeItem", "{key: 'theme', value: 'dark'}"));
        assertEquals("{\"key\":\"theme\",\"value\":\"dark\"}", data("readItem", "{key: 'theme'}"));
        assertEquals("{\"key\":\"language\",\"value\":\"\"}", data("readItem", "{key: 'language'}"));
    }

    @Test
    public void accessCodeReadsBackWithAnEmptyKey() throws Exception {
        assertEquals("{\"success\":true}", data("writeAccessCode", "{accessCode: '1234'}"));
        // The access code comes back with an empty key, in the same shape as readItem's reply.
        assertEquals("{\"key\":\"\",\"value\":\"1234\"}", data("readAccessCode", "{}"));
    }

    @Test
    public void resetEmptiesTheStore() throws Exception {
        data("writeAuthValues", "{values: {customerId: 'c-1', username: 'anna'}}");
        writeItem("theme", "dark");
        data("writeAccessCode", "{accessCode: '1234'}");

        assertEquals("{\"success\":true}", data("reset", "{}"));
        assertEquals(EMPTY_AUTH, data("readAuthValues", "{}"));
        assertEquals("", call("readItem", "{key: 'theme'}").getJSONObject("data").getString("value"));
        assertEquals("", call("readAccessCode", "{}").getJSONObject("data").getString("value"));
    }

    @Test
    public void everyCallButResetRejectsWhenTheStoreCannotBeOpened() throws Exception {
        // This write creates the encrypted preferences that the next step damages.
        data("writeAuthValues", "{values: {username: 'anna'}}");
        // A damaged value keyset leaves the file unreadable until reset removes it.
        host.activity.getSharedPreferences("secure_app_config", 0).edit()
                .putString("__androidx_security_crypto_encrypted_prefs_value_keyset__", "0badc0de").commit();
        // Reset is left out of the loop because it is the call that still succeeds and restores
        // access.
        for (String method : new String[] {"readAuthValues", "writeAuthValues", "readItem", "writeItem", "readAccessCode", "writeAccessCode"}) {
            String message = call(method, "{}").getJSONObject("error").getString("message");
            assertTrue(method + ": " + message, message.startsWith("Could not access encrypted storage. "));
        }
        // After reset the store opens again and holds nothing.
        assertEquals("{\"success\":true}", data("reset", "{}"));
        assertEquals(EMPTY_AUTH, data("readAuthValues", "{}"));
    }
}
