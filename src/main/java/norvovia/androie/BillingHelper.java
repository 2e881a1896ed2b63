/*
 * Runs in-app purchases of Achievement products through a bound billing service. init marks a
 * fixed set of products as selected, rebuilds an RSA public key from encodedKeys and binds the
 * service. BillingServiceConnection then stores the service object in billingService, which both
 * purchase and handleActivityResult require. purchase starts one purchase at a time and remembers
 * a random payload in pendingPayload. handleActivityResult receives the result through the
 * activity's onActivityResult under request code 1001, then checks the signature and the payload
 * before granting the unlock. disconnect unbinds the service and clears the shared fields.
 */
package norvovia.androie;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import game.FightMenu;
import game.GameLoader;
import app.io.Achievement;
import app.io.Codec;

public class BillingHelper {
    /**
     * Set by init. If decoding fails, init returns before binding, so billingService stays null
     * and no purchase can start.
     */
    private static PublicKey publicKey = null;
    /**
     * These pieces are joined by GameLoader.xorJoin with a fixed string in init, and
     * Codec.decodeString turns the result into X.509 key bytes.
     */
    private static final String[] encodedKeys = {
            "BQwFDgY1DwsVODw+", "IC4lC3YofgcWDhIJEw0LYmEZdxY=", "BQwFDgw4BQYWDhIOOXp0dXAi",
            "B3c1Bg4nFDIlbDo=", "DAIFAwEpKxYOFT0iGQ==", "Iw07FSprYQANG2AVPmcScVM=",
            "YzwULggdAnIvLwQ6", "MQMaB2AvCzcdLToVJiMLGQ==", "ASoGPS4ofzwFPjU8IHkVew==",
            "PXx+JjobGgAtOwYV", "LiohGhslOhMxEQQMGA==", "LQ0eGiRsNzwEEzE5GgBr",
            "LQIJZ3sqYTAGNjUWGxhrYg==", "GC4KGTo5ICNmFTI6an8BZA8SBmQ=", "OC06IDYeBwsFKDg9Zx0qcHpw",
            "CiQ7KQAKITY5bB53JA==", "KXEmNiYXFgQ2ZxAE", "CnAEGXxsGW4FCWU/Nx0=",
            "fxAVJCouex1uJzIbeQ==", "OXcbJHpqPCQDCTsJGWcdY0M7OwY=", "JAk/HngQKwYvLiQ2IQB8FFEu",
            "JDQGGDopdi07BwRgOjgReA8=", "DRMtHzcbKC8Qai8+PytzZm1+", "Omo+dSlsNDNgORsDOxk=",
            "Dg06fQsxHnw7HXwDC3weQw==", "ABQFCA4ODwc="
    };

    static com.a.a.a.a_2 billingService = null;
    static ServiceConnection serviceConnection = null;

    /**
     * An empty value means no purchase is in flight, and purchase starts only while it is empty.
     * Once the service check passes, every exit from handleActivityResult resets it to empty, so
     * the next purchase can begin.
     */
    private static String pendingPayload = "";
    /**
     * Indexed by response codes 0 to 8 in getResponseName; index 2 has no name and prints as "2".
     */
    private static final String[] responseNames = {
            "RESULT_OK", "RESULT_USER_CANCELED", "2", "RESULT_BILLING_UNAVAILABLE",
            "RESULT_ITEM_UNAVAILABLE", "RESULT_DEVELOPER_ERROR", "RESULT_ERROR",
            "RESULT_ITEM_ALREADY_OWNED", "RESULT_ITEM_NOT_OWNED"
    };

    /**
     * Returns null on any failure, for example a bad encoding or bytes that are not an X.509 RSA
     * key.
     */
    private static PublicKey decodePublicKey(String encodedPublicKey) {
        try {
            byte[] decodedKey = Codec.decodeString(encodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static void disconnect() {
        if (billingService != null) {
            GameRenderer.activity.unbindService(serviceConnection);
            serviceConnection = null;
            billingService = null;
        }
    }

    /**
     * Handles only request code 1001 (the code purchase passes) when the result is RESULT_OK and
     * data is present. Checks then run in this order: response code 0, both extras present, valid
     * signature, parsed JSON, and developerPayload equal to pendingPayload. The product is
     * unlocked only if every check passes.
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (billingService == null) {
            return;
        }
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK && data != null) {
            // A missing RESPONSE_CODE extra defaults to 0 and counts as success.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            if (responseCode != 0) {
                Log.v("BillingHelper", getResponseName(responseCode));
                pendingPayload = "";
                return;
            }

            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (purchaseData == null || dataSignature == null) {
                Log.v("BillingHelper", "BUG: either purchaseData or dataSignature is null.");
                pendingPayload = "";
                return;
            }
            Log.v("BillingHelper", "SIGNATURE: " + dataSignature);
            if (!verifySignature(publicKey, purchaseData, dataSignature)) {
                Log.v("BillingHelper", "VERIFY FAILED");
                pendingPayload = "";
                return;
            }

            String productId = null;
            String payload = null;
            String purchaseToken = null;

            try {
                JSONObject jo = new JSONObject(purchaseData);
                productId = jo.getString("productId");
                payload = jo.getString("developerPayload");
                // The token is read from "token" and, if that key is absent, from "purchaseToken";
                // only repeatable products use it.
                purchaseToken = jo.optString("token", jo.optString("purchaseToken"));
            } catch (JSONException e) {
                Log.v("BillingHelper", "FAILED to parse purchase data.");
                e.printStackTrace();
                pendingPayload = "";
                return;
            }
            // This ties the result to the purchase that purchase() started; a stale or foreign
            // payload is rejected and nothing is granted.
            if (!payload.equals(pendingPayload)) {
                Log.v("BillingHelper", "FAILED TO BUY " + productId + ". Payload Check Failed!");
                pendingPayload = "";
                return;
            }
            Log.v("BillingHelper", "BOUGHT: " + productId);
            Achievement product = Achievement.findById(productId);
            // A repeatable product is granted only when the service call on its token returns 0,
            // and an exception from that call grants nothing. A non-repeatable product is granted
            // directly.
            if (product != null && product.repeatable) {
                // Consume the item
                try {
                    responseCode = billingService.b(3, GameRenderer.packageName, purchaseToken);
                    if (responseCode == 0) {
                        Log.v("BillingHelper", "CONSUMED:" + productId);
                        FightMenu.grantUnlock(product, true);
                    } else {
                        Log.v("BillingHelper", "CONSUME ERROR:" + productId + "-" + getResponseName(responseCode));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (product != null) {
                FightMenu.grantUnlock(product, true);
            } else {
                Log.v("BillingHelper", "Product Not Found: " + productId);
            }

            pendingPayload = "";
        } else {
            if (requestCode == 1001) {
                Log.v("BillingHelper", "FAILED to parse purchase data. resultCode:" + resultCode + " data:" + data);
            } else {
                Log.v("BillingHelper", "FAILED - REQUEST:" + requestCode);
            }
            pendingPayload = "";
        }
    }

    /**
     * Achievement.mission is never bought; the call only reports whether the service is connected.
     * For any other product it returns true only after the buy intent has been launched. A missing
     * service, a purchase already in flight or a null product all give false.
     */
    public static boolean purchase(Achievement product) {
        boolean success = false;
        if (product == Achievement.mission) {
            return(billingService != null);
        }
        if (billingService != null && pendingPayload.length() == 0 && product != null) {
            try {
                // The payload is stored before the call so handleActivityResult can compare
                // against it. Every failure below clears it again so a later purchase can start.
                pendingPayload = GameLoader.randomString(50);
                Bundle buyIntentBundle = billingService.a(3, GameRenderer.packageName,
                        product.id, "inapp", pendingPayload);
                int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                if (pendingIntent != null && responseCode == 0) {
                    IntentSender intentSender = pendingIntent.getIntentSender();
                    // Request code 1001 is the one handleActivityResult matches; the result comes
                    // back through NorvoviaCNActivity.onActivityResult.
                    GameRenderer.activity.startIntentSenderForResult(intentSender,
                            1001, new Intent(), (Integer.valueOf(0)), (Integer.valueOf(0)),
                            (Integer.valueOf(0)));
                    Log.v("BillingHelper", "PURCHASING: " + product.id + ":" + pendingPayload);
                    success = true;
                } else {
                    pendingPayload = "";
                    Log.v("BillingHelper", "PURCHASE ERROR: "
                            + product.id + ":" + getResponseName(responseCode));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                pendingPayload = "";
            }
        }
        return success;
    }

    /**
     * Verifies with SHA1withRSA over the platform-default bytes of signedData, after decoding the
     * signature with Codec.decodeString. Any exception counts as a failed check.
     */
    private static boolean verifySignature(PublicKey publicKey, String signedData, String signature) {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes());
            if (!sig.verify(Codec.decodeString(signature))) {
                Log.v("BillingHelper", "Signature verification failed.");
                return false;
            }
            return true;
        } catch (Exception ex) {
            Log.v("BillingHelper", "Signature verification failed with " + ex.toString());
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Codes outside 0 to 8, such as -1 or 9, give "INVALID CODE" instead of indexing past the
     * array.
     */
    static String getResponseName(int code) {
        if (code >= 0 && code < 9) {
            return responseNames[code];
        } else {
            return "INVALID CODE";
        }
    }

    /**
     * The selected flags set here hold until QueryPurchasesTask runs and its detail query returns
     * 0. That query then clears selected on every product and sets it again only for the products
     * the store lists.
     */
    public static void init() {
        Achievement.cedit.id = "coloredit";
        Achievement.supportAngelic.selected = true;
        Achievement.arcadeCredit.selected = true;
        Achievement.netThanks.selected = true;
        Achievement.supportApollo.selected = true;
        Achievement.supportShadow.selected = true;
        Achievement.supportDemonic.selected = true;
        Achievement.supportUltimate.selected = true;
        Achievement.cedit.selected = true;
        Achievement.bossCedit.selected = true;
        Achievement.unlockDuke.selected = true;

        // Create a public key
        publicKey = decodePublicKey(GameLoader.xorJoin(encodedKeys, "HELLO_NEW_WORLD! HOW ARE YOU TODAY?"));
        // A null key stops init before binding, so billingService stays null and purchase returns
        // false.
        if (publicKey == null) {
            Log.v("BillingHelper", "TAMPERED KEY!");
            return;
        }

        // Initialize the service: the store's, named, as Android binds no implicit Intent since 5.0
        serviceConnection = new BillingServiceConnection();
        GameRenderer.activity.bindService(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), serviceConnection, Context.BIND_AUTO_CREATE);
    }
}
