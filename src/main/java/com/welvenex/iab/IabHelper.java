/*
 * Binds the Play Store's in-app billing service on construction and, once it is connected, uses it
 * to list market items and to buy them. Every outcome is reported to the game server as a
 * GetMarketItems or BuyMarketItem response. Item queries run on a background thread. A purchase is
 * started on the caller's activity, and its result must be passed back through
 * handleActivityResult. That method checks the result, verifies the signature against the market
 * key, and then either keeps or consumes the item before purchaseFinished answers the engine and
 * the listener. mService is null until the binding connects and again after it drops, and the
 * query and the buy start then answer billing-unavailable.
 */
package com.welvenex.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.welvenex.allpinball.AllPinballApplication;
import com.welvenex.allpinball.AllPinballGameServer;
import com.welvenex.allpinball.AllPinballServerAgentInterface;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the Play Store's in-app billing service (API version 3) for the game server's market
 * operations and answers the engine.
 */
public class IabHelper {
    // Billing response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // The helper's own result codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    // Keys and values of the service's bundles and intents
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
    public static final String ITEM_TYPE_INAPP = "inapp";

    private static final String TAG = "IabHelper";

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result);
    }

    Context mContext;
    String mSignatureBase64;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected. The query thread reads
     * it as well as the main thread.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;

    // The last purchase flow: its request code, listener and whether the item is kept
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;
    boolean mStore;

    public IabHelper(Context context, String base64PublicKey) {
        mContext = context;
        mSignatureBase64 = base64PublicKey;
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A null or foreign binder leaves billing unavailable.
                mService = IInAppBillingService.Stub.asInterface(service);
                AllPinballApplication.logD(TAG, "Billing service connected: " + (mService != null));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        // Naming the package makes the intent explicit, so the bind can only reach the Play
        // Store's billing service.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // If bindService returns false, mService stays null for good, so every later query or buy
        // reports billing unavailable.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            AllPinballApplication.logE(TAG, "Billing service could not be bound");
        }
    }

    /**
     * Gives text for both the service's codes and the helper's own codes. Any other code comes
     * back as the number followed by :Unknown, so 42 gives 42:Unknown.
     */
    public static String getResponseDesc(int code) {
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK: return "OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED: return "User Canceled";
            case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE: return "Service Unavailable";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "Billing Unavailable";
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: return "Item unavailable";
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: return "Developer Error";
            case BILLING_RESPONSE_RESULT_ERROR: return "Error";
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "Item Already Owned";
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return "Item not owned";
            case IABHELPER_REMOTE_EXCEPTION: return "Remote exception";
            case IABHELPER_BAD_RESPONSE: return "Bad response received";
            case IABHELPER_VERIFICATION_FAILED: return "Purchase signature verification failed";
            case IABHELPER_SEND_INTENT_FAILED: return "Send intent failed";
            case IABHELPER_USER_CANCELLED: return "User cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "Unknown purchase response";
            default: return code + ":Unknown";
        }
    }

    /**
     * Asks the service for the items' details on a new thread and answers the engine from it.
     */
    public void asyncQueryGetMarketItems(final ArrayList<String> skus) {
        // Runs on its own thread because getSkuDetails is a blocking remote call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                // mService is read once into a local, so a disconnect during the query cannot
                // change the reference between the null check and the call.
                IInAppBillingService service = mService;
                if (service == null) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
                }
                else {
                    try {
                        Bundle query = new Bundle();
                        query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skus);
                        // 3 is the billing API version, and the same value goes to getBuyIntent
                        // and consumePurchase.
                        Bundle details = service.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
                        int response = details.getInt(RESPONSE_CODE);
                        if (response == BILLING_RESPONSE_RESULT_OK) {
                            ArrayList<String> list = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
                            // On success, each item's details string becomes one element of the
                            // reply. The return skips the failure reply below.
                            AllPinballGameServer.mGameServer.gameServerRespond(AllPinballServerAgentInterface.kOP_GetMarketItems, true, list.toArray(new String[0]));
                            return;
                        }
                        result = new IabResult(response, "Error querying market items.");
                    }
                    catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying market items.");
                    }
                }
                AllPinballApplication.logE(TAG, result.toString());
                // Every failure path, whether no service, a bad response code or a remote
                // exception, ends here with a bare false reply after the result is logged.
                AllPinballGameServer.mGameServer.gameServerRespond(AllPinballServerAgentInterface.kOP_GetMarketItems, false);
            }
        }).start();
    }

    /**
     * Asks the service for a buy intent and starts it for result under requestCode; a refusal
     * answers the engine with failure. The result comes back through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, boolean store) {
        // These are stored before any check, so handleActivityResult and purchaseFinished see this
        // flow even when it fails at once.
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        mStore = store;
        IabResult result;
        if (mService == null) {
            result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
        }
        else {
            try {
                Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
                int response = buyIntentBundle.getInt(RESPONSE_CODE);
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                    AllPinballApplication.logD(TAG, "Launching buy intent for " + sku);
                    // The purchase screen's result comes back to act's onActivityResult under
                    // requestCode, and act must pass it on to handleActivityResult.
                    act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                    return;
                }
                result = new IabResult(response, "Unable to buy item " + sku);
            }
            catch (SendIntentException e) {
                result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
            }
            catch (RemoteException e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
            }
        }
        // A failure before the purchase screen opens is reported right away, with no purchase
        // data.
        purchaseFinished(result, null);
    }

    /**
     * Claims only the last purchase flow's request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result under any other request code is not handled here, and false tells the caller
        // so.
        if (requestCode != mRequestCode) {
            return false;
        }
        IabResult result;
        String purchaseData = null;
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in purchase result.");
        }
        else {
            // A missing response code means OK.
            int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            // The checks run in order and the first one that fails decides the result: a user
            // cancel, an unexpected result code, a service error, missing data or signature, or a
            // bad signature. Only a verified purchase reaches the choice between keeping and
            // consuming.
            if (resultCode == Activity.RESULT_CANCELED) {
                result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase canceled.");
            }
            else if (resultCode != Activity.RESULT_OK) {
                result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
            }
            else if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Problem purchasing item.");
            }
            else if (purchaseData == null || signature == null) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Purchase data or signature missing.");
            }
            else if (!verifyPurchase(mSignatureBase64, purchaseData, signature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            }
            else if (mStore) {
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful.");
            }
            else {
                result = consume(purchaseData);
            }
        }
        // purchaseData is passed along even on failure, but purchaseFinished only sends it to the
        // engine on success.
        purchaseFinished(result, purchaseData);
        return true;
    }

    IabResult consume(String purchaseData) {
        try {
            // The token comes from the purchaseToken field of the purchase JSON. Malformed JSON is
            // reported as a bad response rather than thrown.
            String token = new JSONObject(purchaseData).optString("purchaseToken");
            int response = mService.consumePurchase(3, mContext.getPackageName(), token);
            // The service's own response code is passed through, so a failed consume reports that
            // exact code.
            return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Purchase consumed." : "Error consuming purchase.");
        }
        catch (JSONException e) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data.");
        }
        catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
        }
    }

    void purchaseFinished(IabResult result, String purchaseData) {
        if (result.isSuccess()) {
            // The reply's only element is the raw purchase JSON that was verified in
            // handleActivityResult.
            AllPinballGameServer.mGameServer.gameServerRespond(AllPinballServerAgentInterface.kOP_BuyMarketItem, true, new String[] { purchaseData });
        }
        else {
            AllPinballApplication.logE(TAG, result.toString());
            AllPinballGameServer.mGameServer.gameServerRespond(AllPinballServerAgentInterface.kOP_BuyMarketItem, false);
        }
        // The listener hears last, after the engine already has its reply. It may be null, for
        // example when no listener was passed to launchPurchaseFlow.
        if (mPurchaseListener != null) {
            mPurchaseListener.onIabPurchaseFinished(result);
        }
    }

    /**
     * True only when signature is the market key's SHA1withRSA signature of signedData. A key
     * that does not decode to an X.509 RSA key verifies nothing.
     */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Both the key and the signature arrive as Base64 text. Any failure on the way, including
        // bad Base64 or a key of the wrong type, lands in the catch and counts as unverified.
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The service signed the data's UTF-8 bytes, so the data must be verified exactly as
            // it was received.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (Exception e) {
            AllPinballApplication.logE(TAG, "Purchase not verified: " + e);
            return false;
        }
    }
}
