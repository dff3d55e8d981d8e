/*
 * Keeps one PurchaseVerifier and runs a PurchaseVerifyTask for it: the first getInstance call
 * creates both under a class lock and passes the order list to execute. Later calls start a new
 * task once the last one finished or was cancelled, and cancelLoad only flags the current task.
 */
package com.veltario.oxford3000.ads;

import android.content.Context;
import android.widget.Toast;

public class PurchaseVerifier {
    private static volatile PurchaseVerifier instance;
    private static PurchaseVerifyTask verifyTask;

    public static PurchaseVerifier getInstance(final Context context, final String finishedOrders, final Toast toast) {
        PurchaseVerifier localInstance = instance;
        if (localInstance == null) {
            synchronized (PurchaseVerifier.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new PurchaseVerifier();

                    verifyTask = new PurchaseVerifyTask(context, toast);
                    verifyTask.execute(finishedOrders);
                }
            }
        }
        // A restart uses this call's context, order list and Toast; a call made while a task is
        // still pending or running returns without passing its arguments on.
        if (verifyTask.getStatus().toString().equals("FINISHED") || verifyTask.isCancelled()) {
            verifyTask = new PurchaseVerifyTask(context, toast);
            verifyTask.execute(finishedOrders);
        }
        return localInstance;
    }

    public void cancelLoad() {
        if (verifyTask == null) {
            return;
        }
        verifyTask.cancel(false);
    }
}
