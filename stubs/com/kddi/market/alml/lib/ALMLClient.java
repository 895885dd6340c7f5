// Stand-in for au Market's licence and billing client, which the au Market app provides on a
// device. No au Market runs here and this device has no auID: every request answers at once, on
// the calling thread, with -93 and an Intent for the auID setting tool. The licence is always
// refused. Billing answers unpaid unless a test sets PAID.
package com.kddi.market.alml.lib;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class ALMLClient {
    /** Action of the Intent handed on with -93: opens the auID setting tool. */
    public static final String ACTION_AUID_SETTING = "com.kddi.market.alml.lib.AUID_SETTING";
    /** Billing answers paid while this is true; only tests set it. */
    public static boolean PAID = false;

    public interface IALMLClientCallback {
        void onAuthorizeLicenseResult(int resultCode, String signedData, String signature, Map<String, Object> misc);
    }

    public interface IMonthlyAccountCallback {
        void onJoinMonthlyAccountResult(int resultCode, Map<String, Object> misc);

        void onResignMonthlyAccountResult(int resultCode, Map<String, Object> misc);
    }

    public interface IItemReceiptCallback {
        void onIssueReceiptResult(int resultCode, String receipt, String signature, Map<String, Object> misc);

        void onUpdateReceiptResult(int resultCode, String receipt, String signature, Map<String, Object> misc);

        void onConfirmReceiptResult(int resultCode, String receipt, String signature, Map<String, Object> misc);

        void onInvalidateItemResult(int resultCode, Map<String, Object> misc);
    }

    public int bind(Context context) {
        return 0;
    }

    public void unbind() {
    }

    public void clearCache(Context context) {
        log("clearCache", context.getPackageName());
    }

    public void authorizeLicense(String packageName, IALMLClientCallback callback, long cache, String seed) {
        log("authorizeLicense", packageName, cache, seed);
        callback.onAuthorizeLicenseResult(-93, null, null, noAuId());
    }

    public void authorizeLicense(String packageName, IALMLClientCallback callback, String seed) {
        log("authorizeLicense", packageName, seed);
        callback.onAuthorizeLicenseResult(-93, null, null, noAuId());
    }

    public void joinMonthlyAccount(String packageName, IMonthlyAccountCallback callback) {
        log("joinMonthlyAccount", packageName);
        callback.onJoinMonthlyAccountResult(billingCode(), misc());
    }

    public void resignMonthlyAccount(String packageName, IMonthlyAccountCallback callback) {
        log("resignMonthlyAccount", packageName);
        callback.onResignMonthlyAccountResult(billingCode(), misc());
    }

    public void issueReceipt(String packageName, IItemReceiptCallback callback, String itemID,
            String itemDescription, String issueResult) {
        String receipt = log("issueReceipt", packageName, itemID, itemDescription, issueResult);
        callback.onIssueReceiptResult(billingCode(), paidOnly(receipt), paidOnly(sign(receipt)), misc());
    }

    public void updateReceipt(String packageName, IItemReceiptCallback callback, String itemID, String payInfoID,
            String itemDescription, String updateResult, String updateDate) {
        String receipt = log("updateReceipt", packageName, itemID, payInfoID, itemDescription, updateResult, updateDate);
        callback.onUpdateReceiptResult(billingCode(), paidOnly(receipt), paidOnly(sign(receipt)), misc());
    }

    public void confirmReceipt(String packageName, IItemReceiptCallback callback, String itemID, String payInfoID,
            String itemDescription, int confirmResult) {
        String receipt = log("confirmReceipt", packageName, itemID, payInfoID, itemDescription, confirmResult);
        callback.onConfirmReceiptResult(billingCode(), paidOnly(receipt), paidOnly(sign(receipt)), misc());
    }

    public void invalidateItem(String packageName, IItemReceiptCallback callback, String itemID, String payInfoID,
            String itemDescription) {
        log("invalidateItem", packageName, itemID, payInfoID, itemDescription);
        callback.onInvalidateItemResult(billingCode(), misc());
    }

    /** Logs the request and returns its values joined by commas, the receipt of a paid request. */
    private String log(String request, Object... values) {
        StringBuilder joined = new StringBuilder();
        for (Object value : values) {
            joined.append(joined.length() == 0 ? "" : ",").append(value);
        }
        Log.d("ALMLClient", request + "(" + joined + ")");
        return joined.toString();
    }

    private int billingCode() {
        return PAID ? 0 : -93;
    }

    private Map<String, Object> misc() {
        return PAID ? new HashMap<String, Object>() : noAuId();
    }

    private String paidOnly(String value) {
        return PAID ? value : null;
    }

    private Map<String, Object> noAuId() {
        Map<String, Object> misc = new HashMap<String, Object>();
        misc.put("intent", new Intent(ACTION_AUID_SETTING));
        return misc;
    }

    /** Hex SHA-256 of the receipt. */
    private static String sign(String receipt) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(receipt.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
