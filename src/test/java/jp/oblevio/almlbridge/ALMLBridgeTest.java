/*
 * Tests drive ALMLBridge against the ALMLClient stub on a Robolectric Activity and read three log
 * tags: "ALMLClient" for the requests that reach the stub, "ALMLUnityBridge" for the bridge's own
 * errors and lifecycle lines, and "Unity" for what the stubbed UnitySendMessage would deliver. The
 * stub answers on the calling thread, so each call's Unity message is already logged when the call
 * returns. Licence tests make fresh RSA keys, encrypt with the private key and expect
 * decode_License to recover the text only with the matching public key. PAID is a static switch on
 * the stub, so it is reset after each test.
 */
package jp.oblevio.almlbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.kddi.market.alml.lib.ALMLClient;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ALMLBridgeTest {
    /**
     * Package name of Robolectric's default Activity; the stub puts it first in every logged
     * request and every receipt.
     */
    private static final String PKG = "org.robolectric.default";
    /**
     * Unity message expected for a refused licence: result -93, empty License and CreateTime
     * fields and Validation 0, since the stub passes null signed data.
     */
    private static final String NO_AUID_LICENCE = "AuSmartPass.onCallBack: CallbackType:Auth:ResultCode:-93:License::CreateTime::Validation:0";

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ALMLBridge bridge = new ALMLBridge();

    /**
     * A test that sets PAID would otherwise leave billing answering paid for the tests that run
     * after it.
     */
    @After
    public void unpaid() {
        ALMLClient.PAID = false;
    }

    /**
     * Returns the text of every entry under the tag, in log order, and leaves the log as it is.
     */
    private static List<String> messages(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Clearing wipes all tags, not just "Unity", so each later read sees only what was logged
     * after this one.
     */
    private static List<String> unity() {
        List<String> sent = messages("Unity");
        ShadowLog.clear();
        return sent;
    }

    /**
     * Each call makes a new 2048-bit pair, so keys from two calls never match.
     */
    private static KeyPair rsaKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * Encrypting with the private key gives a 256-byte PKCS#1 block for a 2048-bit key, which
     * standard Base64 turns into 344 characters.
     */
    private static String licence(KeyPair keys, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keys.getPrivate());
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes()));
    }

    /**
     * getEncoded gives the X.509 form of the public key.
     */
    private static String publicKey(KeyPair keys) {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    @Test
    public void decodesLicenceWithThePublicKey() throws Exception {
        KeyPair keys = rsaKeys();
        bridge.set_PublicKey(publicKey(keys));
        assertEquals("123xyz", bridge.decode_License(licence(keys, "123xyz")));
    }

    @Test
    public void decodeLicenseAnswersEmptyWithoutTheMatchingKey() throws Exception {
        KeyPair keys = rsaKeys();
        String block = licence(keys, "123xyz");
        // With no key set the test expects an empty string, not an exception.
        assertEquals("", bridge.decode_License(block));

        // A key from another pair must also yield an empty string.
        bridge.set_PublicKey(publicKey(rsaKeys()));
        assertEquals("", bridge.decode_License(block));

        bridge.set_PublicKey(publicKey(keys));
        // Bytes that are not a key must not replace the key already set: decoding still succeeds
        // afterwards.
        bridge.set_PublicKey(Base64.getEncoder().encodeToString("not a key".getBytes()));
        assertEquals("123xyz", bridge.decode_License(block));
    }

    @Test
    public void bindsAndUnbinds() {
        // A second bind on an already bound bridge is expected to answer 0 as well.
        assertEquals(0, bridge.call_Bind(activity));
        assertEquals(0, bridge.call_Bind(activity));
        bridge.call_Unbind();
        assertTrue(messages("ALMLUnityBridge").contains("unbind success"));
        bridge.call_ClearCache();
        // Exactly one error: unbind itself logs none, and clearCache after it is refused as if
        // never bound.
        assertEquals(Arrays.asList("Tried to run the [clearCache] method before [bind] method."), errors());
    }

    /**
     * Keeps only ERROR-level entries, so info lines such as "unbind success" are not counted.
     */
    private static List<String> errors() {
        List<String> errors = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ALMLUnityBridge")) {
            if (item.type == Log.ERROR) {
                errors.add(item.msg);
            }
        }
        return errors;
    }

    @Test
    public void callsBeforeBindOnlyLogTheirError() {
        bridge.call_AuthorizeLicense(10, "seed");
        bridge.call_ClearCache();
        bridge.call_JoinMonthlyAccount();
        bridge.call_ResignMonthlyAccount();
        bridge.call_IssueReceipt("item", "desc", "1");
        bridge.call_UpdateReceipt("item", "pay", "desc", "1", "20261217");
        bridge.call_ConfirmReceipt("item", "pay", "desc", 1);
        bridge.call_InvalidateItem("item", "pay", "desc");
        // One error per call, eight calls, and none of them may reach the stub or Unity.
        assertEquals(8, errors().size());
        assertTrue(messages("ALMLClient").isEmpty());
        assertTrue(unity().isEmpty());
    }

    @Test
    public void licenceIsRefusedWithAndWithoutCache() {
        bridge.call_Bind(activity);
        bridge.call_AuthorizeLicense(60, "xyz");
        // A cache of 60 is expected to use the overload that passes the cache value on.
        assertEquals(Arrays.asList("authorizeLicense(" + PKG + ",60,xyz)"), messages("ALMLClient"));
        assertEquals(Arrays.asList(NO_AUID_LICENCE), unity());

        bridge.call_AuthorizeLicense(0, "xyz");
        // A cache of 0 is expected to use the overload without a cache argument.
        assertEquals(Arrays.asList("authorizeLicense(" + PKG + ",xyz)"), messages("ALMLClient"));
        assertEquals(Arrays.asList(NO_AUID_LICENCE), unity());
    }

    @Test
    public void clearsCache() {
        bridge.call_Bind(activity);
        bridge.call_ClearCache();
        assertEquals(Arrays.asList("clearCache(" + PKG + ")"), messages("ALMLClient"));
    }

    @Test
    public void enableAUIDSettingStartsThePendingIntentOnce() throws Exception {
        bridge.call_Bind(activity);
        // -99 first, because no -93 answer has yet handed on an Intent; the join answers -93 with
        // one, so the next call gives 0 and starts it, and the third call gives -99 again as the
        // Intent was used.
        assertEquals(-99, bridge.call_EnableAUIDSetting());
        bridge.call_JoinMonthlyAccount();
        assertEquals(0, bridge.call_EnableAUIDSetting());
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(ALMLClient.ACTION_AUID_SETTING, started.getAction());
        assertEquals(-99, bridge.call_EnableAUIDSetting());

        // Two calls from the game thread before the UI thread runs: only the first launches.
        bridge.call_JoinMonthlyAccount();
        int[] codes = new int[2];
        Thread game = new Thread(() -> {
            codes[0] = bridge.call_EnableAUIDSetting();
            codes[1] = bridge.call_EnableAUIDSetting();
        });
        game.start();
        game.join();
        // Runs the work posted to the main looper; both codes were fixed on the game thread before
        // this, so the second -99 shows the Intent is claimed when called, not when launched.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(0, -99), Arrays.asList(codes[0], codes[1]));
        assertEquals(ALMLClient.ACTION_AUID_SETTING, Shadows.shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unbindDropsThePendingIntentAndBindBuildsANewClient() {
        bridge.call_Bind(activity);
        // The refused licence carries an auID Intent, which the unbind below must discard.
        bridge.call_AuthorizeLicense(0, "xyz");
        bridge.call_Unbind();
        assertEquals(-99, bridge.call_EnableAUIDSetting());
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
        assertEquals(0, bridge.call_Bind(activity));
        // "handler create success" is logged on each bind that builds a client: here bind, unbind,
        // bind gives 2.
        assertEquals(2, Collections.frequency(messages("ALMLUnityBridge"), "handler create success"));
    }

    @Test
    public void monthlyAccountAnswersUnpaidThenPaid() {
        bridge.call_Bind(activity);
        bridge.call_JoinMonthlyAccount();
        bridge.call_ResignMonthlyAccount();
        assertEquals(Arrays.asList(
                "AuSmartPass.onCallBack: CallbackType:JoinMonthlyAccountResult:ResultCode:-93",
                "AuSmartPass.onCallBack: CallbackType:ResignMonthlyAccountResult:ResultCode:-93"), unity());

        // With PAID set the stub answers 0 to both monthly requests.
        ALMLClient.PAID = true;
        bridge.call_JoinMonthlyAccount();
        bridge.call_ResignMonthlyAccount();
        assertEquals(Arrays.asList(
                "AuSmartPass.onCallBack: CallbackType:JoinMonthlyAccountResult:ResultCode:0",
                "AuSmartPass.onCallBack: CallbackType:ResignMonthlyAccountResult:ResultCode:0"), unity());
    }

    @Test
    public void receiptsAnswerUnpaid() {
        bridge.call_Bind(activity);
        bridge.call_IssueReceipt("item", "desc", "1");
        bridge.call_UpdateReceipt("item", "pay", "desc", "1", "20261217");
        bridge.call_ConfirmReceipt("item", "pay", "desc", 1);
        bridge.call_InvalidateItem("item", "pay", "desc");
        // Unpaid answers carry only the result code, as the stub passes no receipt or signature.
        assertEquals(Arrays.asList(
                "AuSmartPass.onCallBack: CallbackType:IssueReceipt:ResultCode:-93",
                "AuSmartPass.onCallBack: CallbackType:UpdateReceipt:ResultCode:-93",
                "AuSmartPass.onCallBack: CallbackType:ConfirmReceipt:ResultCode:-93",
                "AuSmartPass.onCallBack: CallbackType:InvalidateItem:ResultCode:-93"), unity());
    }

    @Test
    public void paidReceiptsCarryReceiptAndSignature() {
        ALMLClient.PAID = true;
        bridge.call_Bind(activity);
        bridge.call_IssueReceipt("item", "desc", "1");
        bridge.call_UpdateReceipt("item", "pay", "desc", "1", "20261217");
        bridge.call_ConfirmReceipt("item", "pay", "desc", 1);
        // The fourth expected receipt ends in 9, so the test expects an input of 2 to reach the
        // client as 9 while 1 stays 1.
        bridge.call_ConfirmReceipt("item", "pay", "desc", 2);
        bridge.call_InvalidateItem("item", "pay", "desc");
        List<String> sent = unity();
        String[] expected = {
                "IssueReceipt:ResultCode:0:Receipt:" + PKG + ",item,desc,1",
                "UpdateReceipt:ResultCode:0:Receipt:" + PKG + ",item,pay,desc,1,20261217",
                "ConfirmReceipt:ResultCode:0:Receipt:" + PKG + ",item,pay,desc,1",
                "ConfirmReceipt:ResultCode:0:Receipt:" + PKG + ",item,pay,desc,9"};
        for (int i = 0; i < expected.length; i++) {
            // Dots are escaped so PKG matches literally; the signature is 64 lowercase hex digits,
            // the stub's SHA-256 of the receipt (32 bytes, two digits each).
            String pattern = "AuSmartPass\\.onCallBack: CallbackType:" + expected[i].replace(".", "\\.") + ":Signature:[0-9a-f]{64}";
            assertTrue(sent.get(i), sent.get(i).matches(pattern));
        }
        // InvalidateItem has no receipt, so its message ends at the result code even when paid.
        assertEquals("AuSmartPass.onCallBack: CallbackType:InvalidateItem:ResultCode:0", sent.get(4));
    }
}
