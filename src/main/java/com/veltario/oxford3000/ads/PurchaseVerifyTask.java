/*
 * Checks stored purchase records against a comma-separated order list given as the first execute
 * argument, saves the resulting unlocked levels and subscription flag in UserData, and shows any
 * problems in one Toast. doInBackground reads the first row of the purchases table, runs each
 * non-empty stored order through isValidPurchase and collects a message for each failure;
 * onPostExecute then joins those messages on the main thread.
 */
package com.veltario.oxford3000.ads;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.Toast;

import com.veltario.oxford3000.progress.UserData;
import com.veltario.oxford3000.database.WordDatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PurchaseVerifyTask extends AsyncTask<String, Void, Void> {
    private Context context;
    private Toast toast;
    /**
     * Filled in doInBackground and read in onPostExecute; each failed level or premium check adds
     * one line.
     */
    private ArrayList<String> messages = new ArrayList<>();

    public PurchaseVerifyTask(Context context, Toast toast) {
        this.context = context;
        this.toast = toast;
    }

    @Override
    protected Void doInBackground(String... orders) {
        HashMap<String, String> ordersMap = new HashMap<>();
        String packMy = "";
        String subscriptionMonth = "";
        WordDatabaseHelper wordDatabaseHelper = new WordDatabaseHelper(context, "oxford_purchases.db", 1);
        SQLiteDatabase db = wordDatabaseHelper.getReadableDatabase();

        Cursor cursorOrders = db.query("purchases", null,
                null,
                null,
                null,
                null,
                null);

        // Only the first row is read; with no row the map stays empty and both premium strings
        // stay "", so nothing in UserData is changed.
        if (cursorOrders.moveToFirst()) {
            ordersMap.put("a2", cursorOrders.getString(cursorOrders.getColumnIndex("purchase_a2")));
            ordersMap.put("b1", cursorOrders.getString(cursorOrders.getColumnIndex("purchase_b1")));
            ordersMap.put("b2", cursorOrders.getString(cursorOrders.getColumnIndex("purchase_b2")));
            ordersMap.put("c1", cursorOrders.getString(cursorOrders.getColumnIndex("purchase_c1")));
            ordersMap.put("c2", cursorOrders.getString(cursorOrders.getColumnIndex("purchase_c2")));
            ordersMap.put("my", cursorOrders.getString(cursorOrders.getColumnIndex("purchase_my")));
            packMy = cursorOrders.getString(cursorOrders.getColumnIndex("purchase_premium"));
            subscriptionMonth = cursorOrders.getString(cursorOrders.getColumnIndex("purchase_premium_promo"));
        }
        cursorOrders.close();
        wordDatabaseHelper.close();

        // String.split drops trailing empty strings, so the array is empty only when the argument
        // holds nothing but commas; an empty argument gives one empty entry.
        String[] finishedOrders = orders[0].split(",");
        boolean isValid = true;
        if (finishedOrders.length > 0) {
            Iterator it = ordersMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> pair = (Map.Entry) it.next();

                // Levels whose stored order is null or empty are skipped and keep their saved
                // state; every other level is saved unlocked or locked from isValidPurchase, a
                // locked one also adding a message.
                if (pair.getValue() != null && !pair.getValue().equals("")) {
                    isValid = isValidPurchase(finishedOrders, pair.getValue());
                    if (!isValid) {
                        UserData.instance.saveLevel(context, pair.getKey(), false);
                        messages.add("There is something with your Upgraded access to Level " + pair.getKey().toUpperCase());
                    } else
                        UserData.instance.saveLevel(context, pair.getKey(), true);
                }
            }

            // Premium is checked when either premium column holds a value and counts as valid when
            // at least one of the two passes; only when both fail is the subscription saved as
            // off.
            if ((packMy != null && !packMy.equals("")) || (subscriptionMonth != null && !subscriptionMonth.equals(""))) {
                boolean isValidPackMy = isValidPurchase(finishedOrders, packMy);
                boolean isValidSubMonth = isValidPurchase(finishedOrders, subscriptionMonth);

                if (!isValidPackMy && !isValidSubMonth) {
                    UserData.instance.saveSubscribed(context, false);

                    // When the first string compared is null, equals throws, the exception is only
                    // printed, and no message is added.
                    try {
                        if (!packMy.equals("") || !subscriptionMonth.equals(""))
                            messages.add("There is something with your Premium access");
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                } else
                    UserData.instance.saveSubscribed(context, true);
            }
        }
        return null;
    }

    /**
     * Returns false for a null, empty or "empty" order and for an order equal to any entry of
     * finishedOrders, true otherwise; e.g. with {"x", "y"} the order "y" gives false and "z" gives
     * true. Matching is exact and case-sensitive with no trimming, so " x" does not match "x".
     */
    private boolean isValidPurchase(String[] finishedOrders, String order) {
        boolean isValid = true;
        if (order == null || order.equals("") || order.equals("empty"))
            isValid = false;
        else {
            for (String finishedOrder : finishedOrders) {
                if (finishedOrder.equals(order))
                    isValid = false;
            }
        }
        return isValid;
    }

    @Override
    protected void onPostExecute(Void result) {
        // AsyncTask calls this on the main thread, so the Toast is shown from the UI thread.
        showMessages(result);
    }

    protected void showMessages(Void result) {
        super.onPostExecute(result);
        // Nothing is shown when every check passed; otherwise each message is followed by a
        // newline, so the text ends with one, and the passed-in Toast is reused with a long
        // duration.
        if (messages.size() > 0) {
            String messageToShow = "";
            for (String message : messages)
                messageToShow += message + "\n";

            toast.setText(messageToShow);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.show();
        }
    }
}
