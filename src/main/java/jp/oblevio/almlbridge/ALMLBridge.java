/*
 * Connects Unity code to an ALMLClient for license checks, monthly accounts and item receipts.
 * Unity calls the call_ methods, and results return asynchronously through three callback objects.
 * Those callbacks build colon-separated key:value strings and send them to onCallBack on the
 * CLASS_NAME object. call_Bind must succeed first, because each request method that uses the
 * client only logs an error while unbound. call_Unbind releases the client and the stored
 * activity, context, intent and seed. License validation needs a key from set_PublicKey and a seed
 * from call_AuthorizeLicense, and any callback result of -93 stores an intent that
 * call_EnableAUIDSetting launches.
 */
package jp.oblevio.almlbridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.kddi.market.alml.lib.ALMLClient;
import com.kddi.market.alml.util.Base64;
import com.unity3d.player.UnityPlayer;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class ALMLBridge {
	/**
	 * Name of the Unity object that receives every callback message; all four UnitySendMessage
	 * paths target its onCallBack method.
	 */
	private String CLASS_NAME = "AuSmartPass";
	
	/**
	 * True only after bind returned 0; every request method checks it before touching the client,
	 * and call_Unbind clears it.
	 */
	private boolean mBinded = false;
    /**
     * Raised by call_Bind before posting client creation and lowered by that runnable; volatile so
     * the polling thread sees the change made on the UI thread.
     */
    private volatile boolean mSyncFlag = false;
    /**
     * RSA key used by decode_License; while it is null, decode_License returns an empty string
     * without attempting decryption.
     */
    private PublicKey mPublicKey;
    private Activity mActivity;
    private Context mContext;
    /**
     * Holds the intent from the most recent -93 result of any callback, so a later -93 overwrites
     * an earlier one; consumed by call_EnableAUIDSetting and cleared on unbind.
     */
    private Intent mAstIntent;
    /**
     * Signature text from the last license callback that carried one; only a non-null signature
     * replaces it and unbind does not clear it, so a later callback with a null signature
     * validates against the older value.
     */
    private String mCreateTime;
    /**
     * Seed from call_AuthorizeLicense, compared as the tail of the decrypted license; after unbind
     * it is null and validation reports 0.
     */
    private String mSeed;

    public ALMLBridge() {
        super();
        mBinded = false;
        mSyncFlag = false;
    }

    private void DebugLog(String mes) {
        Log.d("ALMLUnityBridge", mes);
    }

    /**
     * When the object is collected while a client still exists, a warning is logged and
     * call_Unbind runs after the superclass finalizer, even if that finalizer throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            super.finalize();
        } finally {
            if(mAlmlClient != null){
                Log.w("ALMLUnityBridge", "Warning:finalize and remain connected [au Market] and was called");
                call_Unbind();
            }
        }
    }

    /**
     * Base64-decodes the text as an X.509 encoded key and builds an RSA public key from it. On an
     * algorithm or key-spec error the message is logged and mPublicKey keeps whatever value it had
     * before.
     */
    public void set_PublicKey(String pubkey){
        byte[] keyByte = Base64.decode(pubkey, 2);

        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            EncodedKeySpec keySpec =
                new X509EncodedKeySpec(keyByte);
            mPublicKey = keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e) {
            DebugLog("error:" + e.getMessage());
        } catch (InvalidKeySpecException e) {
            DebugLog("error:" + e.getMessage());
        }
    }

    /**
     * Base64-decodes the license and runs RSA with PKCS#1 padding in decrypt mode using the public
     * key, which recovers data processed with the matching private key. A missing key and each
     * crypto failure log and return an empty string instead of throwing.
     */
    public String decode_License(String license) {
    	if(mPublicKey == null){
            return "";
        }

        byte[] data = Base64.decode(license, 2);

        Cipher cipher = null;
        try {
            cipher =
                Cipher.getInstance("RSA/ECB/PKCS1Padding");
        } catch (NoSuchAlgorithmException e) {
            DebugLog("error:" + e.getMessage());
            return "";
        } catch (NoSuchPaddingException e) {
            DebugLog("error:" + e.getMessage());
            return "";
        }

        try {
            cipher.init(Cipher.DECRYPT_MODE, mPublicKey);
        } catch (InvalidKeyException e) {
            DebugLog("error:" + e.getMessage());
            return "";
        }

        byte[] decrypted = null;
        try {
            decrypted = cipher.doFinal(data);
        } catch (IllegalBlockSizeException e) {
            DebugLog("error:" + e.getMessage());
            return "";
        } catch (BadPaddingException e) {
            DebugLog("error:" + e.getMessage());
            return "";
        }

        // Bytes become text with the platform default charset.
        return new String(decrypted);
    }

    /**
     * Created by call_Bind on the UI thread and set to null by call_Unbind; non-null means a
     * client exists, whether or not it is bound.
     */
    private ALMLClient mAlmlClient = null;
    /**
     * Creates the client if needed, then binds it with the application context. It returns bind's
     * result, or -99 when no client exists. When already bound it returns 0 without rebinding.
     * Only a 0 from bind marks the bridge bound, so after any other value a later call tries
     * again.
     */
    public int call_Bind(final Activity activity){
        DebugLog("call bind");
        if(!mBinded){
            mActivity = activity;
            // The application context serves bind, clearCache and the package name sent with every
            // request.
            mContext = activity.getApplicationContext();
            if (mAlmlClient == null) {
                mSyncFlag = true;
                // Client construction is posted to the UI thread, and the caller polls mSyncFlag
                // every 5 ms until the runnable lowers it, so the client exists before bind is
                // attempted.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        DebugLog("handler create start");
                        mAlmlClient = new ALMLClient();
                        if (mAlmlClient != null) {
                            DebugLog("handler create success");
                        } else {
                            DebugLog("handler create failed");
                        }
                        mSyncFlag = false;
                    }
                });
                while(mSyncFlag){
                    try {
                        Thread.sleep(5);
                        DebugLog("handler create wait");
                    } catch (InterruptedException e){
                    }
                }
            }
            // -99 is what the caller gets when creation left mAlmlClient null.
            int ret = -99;
            if (mAlmlClient != null) {
                DebugLog("bind start");
                ret = mAlmlClient.bind(mContext);
                DebugLog("call bind success:return=" + ret);
                if(ret == 0){
                    mBinded = true;
                }
            } else {
                DebugLog("call bind failed");
            }
            return ret;
        } else {
            DebugLog("already binded");
        }
        return 0;
    }

    /**
     * Unbinds only when bound, but whenever a client exists it also drops the client and the
     * stored activity, context, intent and seed. The next call_Bind therefore builds a fresh
     * client.
     */
    public void call_Unbind(){
        DebugLog("call unbind");
        if (mAlmlClient != null) {
            if(mBinded){
                mAlmlClient.unbind();
                mBinded = false;
                DebugLog("unbind success");
            }else{
                DebugLog("already unbinded");
            }
            mAlmlClient = null;
            mActivity = null;
            mContext = null;
            mAstIntent = null;
            mSeed = null;
            DebugLog("handler destroy");
        } else {
            DebugLog("handler not created");
        }
    }

    /**
     * Reports a license check as
     * CallbackType:Auth:ResultCode:n:License:data:CreateTime:sig:Validation:v, plus status fields
     * on success.
     */
    private ALMLClient.IALMLClientCallback onAuthorizeLicenseResult = new ALMLClient.IALMLClientCallback() {

        @Override
        public void onAuthorizeLicenseResult(int resultCode, String signedData, String signature, Map<String, Object> misc) {
            DebugLog("callback onAuthorizeLicenseResult");
            String sendMes = "CallbackType:Auth:ResultCode:" + resultCode;
            sendMes += ":License:";
            // A null license or signature leaves its value empty but keeps the key, so Unity
            // always receives the same field order.
            if(signedData != null){
                sendMes += signedData;
            }
            sendMes += ":CreateTime:";
            if(signature != null){
                sendMes += signature;
                mCreateTime = signature;
            }
            sendMes += ":Validation:";
            // Validation is 1 only when license data, a create time and a seed all exist and the
            // decrypted license equals create time followed by seed. For example, create time
            // "100" and seed "ab" require decrypted text exactly "100ab"; anything else gives 0.
            if(signedData != null && mCreateTime != null && mSeed != null){
                String decrypted = decode_License(signedData);
                if(decrypted.equals(mCreateTime + mSeed)){
                    sendMes += "1";
                }else{
                    sendMes += "0";
                }
            }else{
                sendMes += "0";
            }
            // On success the three misc entries are appended through toString, for example
            // ...:AccountStatus:x:ApassStatus:y:LifelogStatus:z.
            if(resultCode == 0){
                sendMes += ":AccountStatus:" + misc.get("accountStatus").toString();
                sendMes += ":ApassStatus:" + misc.get("apassStatus").toString();
                sendMes += ":LifelogStatus:" + misc.get("lifelogStatus").toString();
            }else if(resultCode == -93){
                // the auID setting tool has to be opened
                mAstIntent = (Intent) misc.get("intent");
            }
            // The message is sent whatever the result code, so Unity sees failures too.
            UnityPlayer.UnitySendMessage(CLASS_NAME, "onCallBack", sendMes);
        }

    };
    
    /**
     * Stores the seed and requests authorization for this package. A positive cache value selects
     * the overload that takes it, while zero or negative uses the one without. When unbound, only
     * an error is logged and no callback follows.
     */
    public void call_AuthorizeLicense(long cache,String seed){
        DebugLog("call authorizeLicense");
        if(!mBinded){
            android.util.Log.e("ALMLUnityBridge", "I tried to run the [authorizeLicense] method before running [bind] method");
        }else{
        	// The seed is stored before the request so the callback can compare against it.
        	mSeed = seed;
            if(cache > 0){
                mAlmlClient.authorizeLicense(mContext.getPackageName(), onAuthorizeLicenseResult, cache, seed);
            }else{
                mAlmlClient.authorizeLicense(mContext.getPackageName(), onAuthorizeLicenseResult, seed);
            }
        }
    }

    /**
     * Asks the client to clear its cache through the application context; when unbound it only
     * logs an error.
     */
    public void call_ClearCache(){
        DebugLog("call clearCache");
        if(!mBinded){
            android.util.Log.e("ALMLUnityBridge","Tried to run the [clearCache] method before [bind] method.");
        }else{
            mAlmlClient.clearCache(mContext);
        }
    }

    /**
     * Launches the intent saved from a -93 result. Returns -99 when none is pending, otherwise 0
     * once the launch is posted. The field is cleared as the launch is posted, so a second call
     * before it runs returns -99.
     */
    public int call_EnableAUIDSetting(){
        DebugLog("call enableAUIDSetting");
        if(mAstIntent == null) {
            android.util.Log.e("ALMLUnityBridge","Do not have the Intent of auID setting tool.");
            return -99;
        } else {
            // The local copy lets the field be cleared at once while the runnable still holds the
            // intent.
            final Intent settingIntent = mAstIntent;
            mAstIntent = null;
            // mActivity is the activity passed to the last call_Bind, and the launch runs on its
            // UI thread.
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    //引数にIntentを渡し、別アプリケーションアクティビティを起動する
                    mActivity.startActivity(settingIntent);
                }
            });
            return 0;
        }
    }

    /**
     * Shared by join and resign requests. Each method sends only its CallbackType and result code
     * to Unity, and on -93 stores the intent for call_EnableAUIDSetting.
     */
    private ALMLClient.IMonthlyAccountCallback onMonthlyResult = new ALMLClient.IMonthlyAccountCallback(){

        @Override
        public void onJoinMonthlyAccountResult(int resultCode, Map<String, Object> misc) {
            DebugLog("callback onJoinMonthlyAccountResult");
            String sendMes = "CallbackType:JoinMonthlyAccountResult:ResultCode:" + resultCode;
            if(resultCode == 0){
                //do nothing.
            }else if(resultCode == -93) {
                mAstIntent = (Intent) misc.get("intent");
            }
            UnityPlayer.UnitySendMessage(CLASS_NAME, "onCallBack", sendMes);
        }

        @Override
        public void onResignMonthlyAccountResult(int resultCode, Map<String, Object> misc) {
            DebugLog("callback onResignMonthlyAccountResult");
            String sendMes = "CallbackType:ResignMonthlyAccountResult:ResultCode:" + resultCode;
            if(resultCode == 0){
                //do nothing.
            }else if(resultCode == -93) {
                mAstIntent = (Intent) misc.get("intent");
            }
            UnityPlayer.UnitySendMessage(CLASS_NAME, "onCallBack", sendMes);
        }

    };

    /**
     * Requests joining the monthly account for this package, with the answer arriving in
     * onJoinMonthlyAccountResult; when unbound it only logs.
     */
    public void call_JoinMonthlyAccount(){
        DebugLog("call joinMonthlyAccount");
        if(!mBinded){
            android.util.Log.e("ALMLUnityBridge", "I tried to run the [joinMonthlyAccount] method before running [bind] method");
        }else{
            mAlmlClient.joinMonthlyAccount(mContext.getPackageName(), onMonthlyResult);
        }
    }

    /**
     * Resign counterpart of call_JoinMonthlyAccount, answered through
     * onResignMonthlyAccountResult.
     */
    public void call_ResignMonthlyAccount() {
        DebugLog("call resignMonthlyAccount");
        if(!mBinded){
            android.util.Log.e("ALMLUnityBridge", "I tried to run the [resignMonthlyAccount] method before running [bind] method");
        }else{
            mAlmlClient.resignMonthlyAccount(mContext.getPackageName(), onMonthlyResult);
        }
    }
    
    /**
     * Serves all four item requests. The three receipt results add Receipt and Signature only when
     * the result is 0, leaving a null value empty; with Receipt null and Signature "abc" the
     * message ends ResultCode:0:Receipt::Signature:abc. Invalidate sends only its result code.
     */
    private ALMLClient.IItemReceiptCallback onReceiptResult = new ALMLClient.IItemReceiptCallback(){

        @Override
        public void onIssueReceiptResult(int resultCode, String Receipt, String Signature,
                Map<String, Object> misc) {
        	DebugLog("callback onIssueReceiptResult");
            String sendMes = "CallbackType:IssueReceipt:ResultCode:" + resultCode;
            if (resultCode == 0) {
                sendMes += ":Receipt:";
                if(Receipt != null){
                    sendMes += Receipt;
                }
                sendMes += ":Signature:";
                if(Signature != null){
                    sendMes += Signature;
                }
            } else if(resultCode == -93) {
                mAstIntent = (Intent) misc.get("intent");
            }
            UnityPlayer.UnitySendMessage(CLASS_NAME, "onCallBack", sendMes);
        }

        @Override
        public void onUpdateReceiptResult(int resultCode, String Receipt, String Signature,
                Map<String, Object> misc) {
        	DebugLog("callback onUpdateReceiptResult");
            String sendMes = "CallbackType:UpdateReceipt:ResultCode:" + resultCode;
            if (resultCode == 0) {
                sendMes += ":Receipt:";
                if(Receipt != null){
                    sendMes += Receipt;
                }
                sendMes += ":Signature:";
                if(Signature != null){
                    sendMes += Signature;
                }
            } else if(resultCode == -93) {
                mAstIntent = (Intent) misc.get("intent");
            }
            UnityPlayer.UnitySendMessage(CLASS_NAME, "onCallBack", sendMes);
        }

        @Override
        public void onConfirmReceiptResult(int resultCode, String Receipt, String Signature,
                Map<String, Object> misc) {
        	DebugLog("callback onConfirmReceiptResult");
        	String sendMes = "CallbackType:ConfirmReceipt:ResultCode:" + resultCode;
            if (resultCode == 0) {
                sendMes += ":Receipt:";
                if(Receipt != null){
                    sendMes += Receipt;
                }
                sendMes += ":Signature:";
                if(Signature != null){
                    sendMes += Signature;
                }
            } else if(resultCode == -93) {
                mAstIntent = (Intent) misc.get("intent");
            }
            UnityPlayer.UnitySendMessage(CLASS_NAME, "onCallBack", sendMes);
        }

        @Override
        public void onInvalidateItemResult(int resultCode,
                Map<String, Object> misc) {
        	DebugLog("callback onInvalidateItemResult");
        	String sendMes = "CallbackType:InvalidateItem:ResultCode:" + resultCode;
            if(resultCode == -93) {
                mAstIntent = (Intent) misc.get("intent");
            }
            UnityPlayer.UnitySendMessage(CLASS_NAME, "onCallBack", sendMes);
        }

    };

    /**
     * Forwards item id, description and issue result unchanged with the package name; the answer
     * comes through onIssueReceiptResult.
     */
    public void call_IssueReceipt(String itemID,String itemDescription,String issueResult){
    	DebugLog("call issueReceipt");
        if(!mBinded){
            android.util.Log.e("ALMLUnityBridge", "I tried to run the [issueReceipt] method before running [bind] method");
        }else{
            mAlmlClient.issueReceipt(mContext.getPackageName(), onReceiptResult, itemID, itemDescription, issueResult);
        }
    }
    
    /**
     * Forwards the five strings unchanged with the package name; the answer comes through
     * onUpdateReceiptResult.
     */
    public void call_UpdateReceipt(String itemID,String payInfoID,String itemDescription,String updateResult,String updateDate){
    	DebugLog("call updateReceipt");
        if(!mBinded){
            android.util.Log.e("ALMLUnityBridge", "I tried to run the [updateReceipt] method before running [bind] method");
        }else{
            mAlmlClient.updateReceipt(mContext.getPackageName(), onReceiptResult, itemID, payInfoID,itemDescription, updateResult, updateDate);
        }
    }
    
    /**
     * Sends a receipt confirmation whose answer comes through onConfirmReceiptResult; when unbound
     * it only logs an error.
     */
    public void call_ConfirmReceipt(String itemID,String payInfoID,String itemDescription,int ConfirmResult){
    	DebugLog("call confirmReceipt");
        if(!mBinded){
            android.util.Log.e("ALMLUnityBridge", "I tried to run the [confirmReceipt] method before running [bind] method");
        }else{
        	// maps the Unity side value (1 or 2) to the au Market value (1 or 9)
        	int AppSide_ConfirmResult = 0;
        	// Any input other than 1 or 2 leaves the value 0, which is sent as is; for example 3
        	// becomes 0.
        	if(ConfirmResult == 1){
        		AppSide_ConfirmResult = 1;
        	}
        	if(ConfirmResult == 2){
        		AppSide_ConfirmResult = 9;
        	}
            mAlmlClient.confirmReceipt(mContext.getPackageName(), onReceiptResult, itemID, payInfoID, itemDescription, AppSide_ConfirmResult);
        }
    }
    
    /**
     * Requests invalidation of an item, and onInvalidateItemResult reports only the result code
     * back to Unity.
     */
    public void call_InvalidateItem(String itemID,String payInfoID,String itemDescription){
    	DebugLog("call invalidateItem");
        if(!mBinded){
            android.util.Log.e("ALMLUnityBridge", "I tried to run the [invalidateItem] method before running [bind] method");
        }else{
            mAlmlClient.invalidateItem(mContext.getPackageName(), onReceiptResult, itemID, payInfoID,itemDescription);
        }
    }
}
