// Stand-in for the store's in-app billing service (no store here). It always answers unpaid:
// billing is supported and the asked products are listed, but nothing is owned, no buy intent is
// ever given and nothing can be consumed.
package com.a.a.a;

import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public class b implements a_2 {
    public static a_2 a(IBinder binder) {
        return new b();
    }

    @Override
    public int a(int apiVersion, String packageName, String type) {
        return 0;
    }

    @Override
    public Bundle a(int apiVersion, String packageName, String type, Bundle skus) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
            details.add("{\"productId\":\"" + sku + "\",\"price\":\"-\"}");
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", 0);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    @Override
    public Bundle a(int apiVersion, String packageName, String sku, String type, String payload) {
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", 3);
        return reply;
    }

    @Override
    public Bundle a(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", 0);
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        return reply;
    }

    @Override
    public int b(int apiVersion, String packageName, String purchaseToken) {
        return 8;
    }
}
