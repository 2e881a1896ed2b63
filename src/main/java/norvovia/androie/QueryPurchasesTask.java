/*
 * Runs off the UI thread after the billing service connects and refreshes product availability and
 * owned purchases. First it asks for details on every Achievement id; on response 0 it clears
 * selected and quantity on all products and re-selects those the store returned. Then it reads the
 * owned items, counts and unlocks each selected one, passes the tokens of repeatable ones to the
 * service, and saves progress. An exception ends the task and keeps whatever state was already
 * set.
 */
package norvovia.androie;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONObject;

import app.io.Achievement;
import app.net.MultiplayerSession;

class QueryPurchasesTask implements Runnable {
    final BillingServiceConnection owner;

    QueryPurchasesTask(BillingServiceConnection owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            // If this throws, the catch below skips the whole purchase refresh.
            MultiplayerSession.fetchServerInfo();
            // Get the list of all available products
            ArrayList<String> skuList = new ArrayList<>();

            for (int i = 0; i < Achievement.all.length; i++) {
                skuList.add(Achievement.all[i].id);
            }
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
            Bundle skuDetails = BillingHelper.billingService.a(3, GameRenderer.packageName, "inapp", querySkus);
            int response = skuDetails.getInt("RESPONSE_CODE");
            // If the detail query fails, products keep the selected flags init set, so owned items
            // can still be counted in the second pass.
            if (response == 0) {
                for (int i = 0; i < Achievement.all.length; i++) {
                    Achievement.all[i].selected = false;
                    Achievement.all[i].quantity = 0;
                }
                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                for (String thisResponse : responseList) {
                    JSONObject object = new JSONObject(thisResponse);
                    String sku = object.getString("productId");
                    String price = object.getString("price");
                    Log.v("BillingHelper", sku + " is " + price);
                    Achievement curProduct = Achievement.findById(sku);
                    if (curProduct != null) {
                        curProduct.selected = true;
                        // quantity goes back to 0 here because the second pass counts owned copies
                        // into it.
                        curProduct.quantity = 0;
                    }
                }
            } else {
                Log.v("BillingHelper", BillingHelper.getResponseName(response));
            }


            Bundle activeSkus = BillingHelper.billingService.a(3, GameRenderer.packageName, "inapp", (String) null);
            response = activeSkus.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> skus = activeSkus.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> skuDatas = activeSkus.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                // The two lists are read at matching indexes: entry i of INAPP_PURCHASE_ITEM_LIST
                // names the product whose JSON is entry i of INAPP_PURCHASE_DATA_LIST.
                for (int i = 0; i < skuDatas.size(); i++) {
                    String data = skuDatas.get(i);
                    String sku = skus.get(i);
                    Log.v("BillingHelper", "OWNED ITEM: " + sku);
                    Achievement curProduct = Achievement.findById(sku);
                    // Products that are not selected, for example ones missing from a successful
                    // detail query, are skipped and are neither counted nor unlocked.
                    if (curProduct != null && curProduct.selected) {
                        // Two owned entries for the same product leave quantity at 2, since it
                        // started at 0.
                        curProduct.quantity++;
                        curProduct.unlocked = true;
                        if (curProduct.repeatable) {
                            JSONObject jo = new JSONObject(data);
                            String purchaseToken = jo.optString("token", jo.optString("purchaseToken"));
                            // Consume the item
                            try {
                                // The response is only logged, and nothing depends on it, because
                                // unlocked was already set above.
                                response = BillingHelper.billingService.b(3, GameRenderer.packageName, purchaseToken);
                                Log.v("BillingHelper", "CONSUMED: " + sku + ":" + BillingHelper.getResponseName(response));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
                // Progress is saved only when the owned-item query returns 0.
                GameRenderer.saveProgress();
            } else {
                Log.v("BillingHelper", "PURCHASED: " + BillingHelper.getResponseName(response));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
