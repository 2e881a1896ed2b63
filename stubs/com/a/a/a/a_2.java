// Stand-in for the store's in-app billing service interface (no store here); see b for the answers.
package com.a.a.a;

import android.os.Bundle;
import android.os.RemoteException;

public interface a_2 {
    int a(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle a(int apiVersion, String packageName, String type, Bundle skus) throws RemoteException;

    Bundle a(int apiVersion, String packageName, String sku, String type, String payload) throws RemoteException;

    Bundle a(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int b(int apiVersion, String packageName, String purchaseToken) throws RemoteException;
}
