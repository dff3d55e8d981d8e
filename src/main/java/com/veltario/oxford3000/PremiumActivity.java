/*
 * Runs the in-app purchase screen. It sets up a billing helper, asks it which language-level and
 * premium items the user already owns, and lets the user buy more through one button per item.
 * When setup succeeds, a broadcast receiver is registered and an inventory query starts. The query
 * listener and the purchase listener both set the owns* flags, store order ids in a local SQLite
 * table, and call refreshPurchasedState, which disables bought buttons and writes ownership into
 * UserData. Purchase results arrive through onActivityResult, which must pass them to the helper;
 * onDestroy unregisters the receiver and disposes of the helper, after which every listener
 * returns early because iabHelper is null.
 */
package com.veltario.oxford3000;

import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltario.oxford3000.database.WordDatabaseHelper;
import com.veltario.oxford3000.progress.UserData;
import com.veltario.oxford3000.unit.ActionReceiver;
import com.veltario.oxford3000.unit.BillingResult;
import com.veltario.oxford3000.unit.IabHelper;
import com.veltario.oxford3000.unit.Purchase;
import com.veltario.oxford3000.unit.UnitCatalog;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements ActionReceiver.ActionListener so the receiver registered after billing setup can call
 * onAction on this activity.
 */
public class PremiumActivity extends AppCompatActivity implements ActionReceiver.ActionListener {

    /**
     * Created in onCreate and set to null in onDestroy. Every billing callback checks it for null,
     * so a result that arrives after destruction is ignored.
     */
    IabHelper iabHelper;
    /**
     * Assigned only after billing setup succeeds, so it stays null when setup fails; onDestroy
     * unregisters it only when it is set.
     */
    ActionReceiver purchaseReceiver;

    /**
     * Sent with every purchase flow and compared by verifyPurchase against the payload each
     * returned purchase carries. Changing this value makes purchases made with the old value fail
     * verification, so they stop counting as owned.
     */
    private String developerPayload = "koleno200";

    // Which language levels the user owns
    boolean ownsA2 = false;
    boolean ownsB1 = false;
    boolean ownsB2 = false;
    boolean ownsC1 = false;
    boolean ownsC2 = false;
    boolean ownsMy = false;
    boolean unusedFlag = false;

    // Whether the user owns premium or the promo premium
    boolean ownsPremium = false;
    boolean ownsPremiumPromo = false;

    /**
     * Read at click time by onUpgradeAppButtonClicked. applyPromoLayout replaces it with
     * premium_promo when the screen opens in promo mode, so the one premium button buys either
     * item.
     */
    private String currentSku = "premium";

    /**
     * Counts taps on the crown image. It is never reset, so the seventh tap over this activity's
     * life triggers the reset once.
     */
    int crownClickCount = 0;
    /**
     * Set in onCreate before any purchase can finish, because the purchase listener logs an event
     * through it.
     */
    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);

        // Obtained before billing setup starts, so it is ready when the purchase listener logs its
        // event.
        analytics = FirebaseAnalytics.getInstance(this);

        // The overlay covers the screen until the inventory query succeeds or a purchase flow
        // ends.
        showWaitingScreen(true);

        // Must run after setContentView because it looks up views. It runs before any button is
        // usable, so currentSku is settled before the first click.
        applyPromoLayout();

        // App-specific public key from the Google Play developer console
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        // Create the helper, passing it our context and the public key
        iabHelper = new IabHelper(this, base64EncodedPublicKey);

        // Debug logging off
        iabHelper.enableDebugLogging (false);

        // Start setup; the specified listener
        // will be called once setup completes.
        iabHelper.startSetup(new IabHelper.SetupListener() {
            @Override
            public void onSetupFinished (BillingResult result) {
                Log.d ("Oxford3000.Premium", "Setup finished.");
                // Crashlytics.log only attaches these lines to a later crash report; Log.d goes to
                // logcat.
                Crashlytics.log("IabHelper setup finished.");

                // On failure an error dialog is shown and the method returns before the receiver
                // is registered or inventory is queried.
                if(!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    showError("Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (iabHelper == null) return;

                // The receiver calls onAction, which starts a new inventory query through the same
                // listener.
                purchaseReceiver = new ActionReceiver(PremiumActivity.this);
                // Listens for the billing purchases-updated broadcast, so a purchase made outside
                // this screen refreshes the owned items here.
                IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(purchaseReceiver, filter);

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d("Oxford3000.Premium", "Setup successful. Querying inventory.");
                Crashlytics.log("Setup successful. Querying inventory.");

                try {
                    // queryInventoryListener is a field initialized when the activity is
                    // constructed, so it is already set when this callback runs.
                    iabHelper.queryInventoryAsync (queryInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    // The helper runs one async operation at a time. If one is already running,
                    // only an error is shown and no query is made.
                    showError("Error querying inventory. Another async operation in progress.");
                }
            }
        });

        // set buttons:
        setupGetItButtons();
        // The local variable is referenced inside the anonymous listener, so it must stay
        // effectively final.
        ImageView crown = (ImageView) findViewById(R.id.crown);
        crown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                crownClickCount++;
                if (crownClickCount == 7){
                    // The listener removes itself, so further taps do nothing.
                    crown.setOnClickListener(null);
                    // Writes false for subscription, every level and no-ads into UserData. The
                    // owns* fields and buttons on this screen are not changed. The next inventory
                    // query or refreshPurchasedState writes owned items back as true.
                    UserData.instance.saveSubscribed(PremiumActivity.this,false);
                    UserData.instance.saveLevel(PremiumActivity.this,"a2",false);
                    UserData.instance.saveLevel(PremiumActivity.this,"b1",false);
                    UserData.instance.saveLevel(PremiumActivity.this,"b2",false);
                    UserData.instance.saveLevel(PremiumActivity.this,"c1",false);
                    UserData.instance.saveLevel(PremiumActivity.this,"c2",false);
                    UserData.instance.saveLevel(PremiumActivity.this,"my",false);
                    UserData.instance.saveNoAds(PremiumActivity.this,false);
                }
            }
        });
    }

    /**
     * Listener that notifies when an item purchase is finished
     */
    IabHelper.PurchaseListener purchaseListener = new  IabHelper.PurchaseListener() {
        // Invoked by the helper after onActivityResult hands it the purchase result. On every path
        // the waiting overlay is hidden, except when the helper was already disposed.
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            Log.d("Oxford3000.Premium", "Purchase finished: " + result + ", purchase: " + purchase);
            Crashlytics.log("Purchase finished: " + result + ", purchase: " + purchase);
            // if we were disposed of in the meantime, quit.
            if (iabHelper == null) return;

            // A failed or cancelled flow hides the overlay and leaves all flags untouched.
            if (result.isFailure()) {
                showError("Error purchasing: " + result);
                showWaitingScreen(false);
                return;
            }
            // A purchase whose payload does not match developerPayload is rejected before anything
            // is saved.
            if (!verifyPurchase(purchase)) {
                showError("Error purchasing. Authenticity verification failed.");
                showWaitingScreen(false);
                return;
            }

            Log.d("Oxford3000.Premium", "Purchase successful.");
            Crashlytics.log("Purchase successful.");
            // The SKU, state, payload and token are logged separately so a crash report shows each
            // field of the completed purchase.
            Crashlytics.log("purchase_complete_SKU: " + purchase.getSku());
            Crashlytics.log("purchase_complete_State: " + purchase.getPurchaseState());
            Crashlytics.log("purchase_complete_Payload: " + purchase.getDeveloperPayload());
            Crashlytics.log("purchase_complete_Token: " + purchase.getToken());


            // Carries a short SKU label and the order id into the analytics event.
            Bundle params = new Bundle();
            // Stays empty when the SKU matches none of the branches below. In that case no flag
            // changes and the bundle gets no sku entry.
            String productId = "";
            // Each branch saves the level, sets its flag and picks the database column. For
            // example, access_to_b1 saves level b1, sets ownsB1 and records the order under
            // purchase_b1.
            if (purchase.getSku().equals("access_to_a2")) {
                UserData.instance.saveLevel(PremiumActivity.this,"a2",true);
                ownsA2 = true;
                productId = "purchase_a2";
                params.putString("sku", "A2");
            }
            else if (purchase.getSku().equals("access_to_b1")) {
                UserData.instance.saveLevel(PremiumActivity.this,"b1",true);
                ownsB1 = true;
                productId = "purchase_b1";
                params.putString("sku", "B1");
            }
            else if (purchase.getSku().equals("access_to_b2")) {
                UserData.instance.saveLevel(PremiumActivity.this,"b2",true);
                ownsB2 = true;
                productId = "purchase_b2";
                params.putString("sku", "B2");
            }
            else if (purchase.getSku().equals("access_to_c1")) {
                UserData.instance.saveLevel(PremiumActivity.this,"c1",true);
                ownsC1 = true;
                productId = "purchase_c1";
                params.putString("sku", "C1");
            }
            else if (purchase.getSku().equals("access_to_c2")) {
                UserData.instance.saveLevel(PremiumActivity.this,"c2",true);
                ownsC2 = true;
                productId = "purchase_c2";
                params.putString("sku", "C2");
            }
            else if (purchase.getSku().equals("access_to_my")) {
                UserData.instance.saveLevel(PremiumActivity.this,"my",true);
                ownsMy = true;
                productId = "purchase_my";
                params.putString("sku", "My");
            }
            else if (purchase.getSku().equals("premium")){
                // bought the premium upgrade! Yay!
                UserData.instance.saveSubscribed(PremiumActivity.this,true);
                // Both the premium and premium_promo branches mark the user as subscribed; only
                // their flags and column names differ.
                ownsPremium = true;
                productId = "purchase_premium";
                params.putString("sku", "Premium");
            }
            else if (purchase.getSku().equals("premium_promo")){
                UserData.instance.saveSubscribed(PremiumActivity.this,true);
                ownsPremiumPromo = true;
                productId = "purchase_premium_promo";
                params.putString("sku", "PremiumPromo");

            }


            String order = purchase.getOrderId();
            // productId is used as the column name in the purchases table.
            savePurchase(productId,order);
            params.putString("order", order);
            analytics.logEvent("in_app_purchase_sku", params);

            // Applies the new flag to the buttons and saves it again through UserData.
            refreshPurchasedState();
            showWaitingScreen(false);

            // The dialog belongs to this activity, and MainActivity is started right after it.
            // This activity is not finished, so back navigation returns here.
            showAlert("Thank you for upgrading your learning plan!");

            Intent intent = new Intent(PremiumActivity.this, MainActivity.class);
            startActivity(intent);
        }
    };

    @Override
    public void onAction() {
        Log.d("Oxford3000.Premium", "Received broadcast notification. Querying inventory.");
        Crashlytics.log("Received broadcast notification. Querying inventory.");
        try {
            iabHelper.queryInventoryAsync(queryInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            showError("Error querying inventory. Another async operation in progress.");
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryListener queryInventoryListener
            = new IabHelper.QueryInventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, UnitCatalog inventory) {
            Log.d("Oxford3000.Premium", "Query inventory finished.");
            Crashlytics.log("Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (iabHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                // On failure the method returns without hiding the waiting overlay.
                showError("Failed to query inventory: " + result);
                return;
            }

            Log.d("Oxford3000.Premium", "Query inventory was successful.");
            Crashlytics.log("Query inventory was successful.");

            /*
             * Check for items we own. Notice that for each purchase, we check
             * the developer payload to see if it's correct! See
             * verifyPurchase().
             */

            Purchase purchaseA2 = inventory.getDetail("access_to_a2");
            // Each lookup is by SKU; a null result is treated as not owned.
            Purchase purchaseB1 = inventory.getDetail("access_to_b1");
            Purchase purchaseB2 = inventory.getDetail("access_to_b2");
            Purchase purchaseC1 = inventory.getDetail("access_to_c1");
            Purchase purchaseC2 = inventory.getDetail("access_to_c2");
            Purchase purchaseMy = inventory.getDetail("access_to_my");
            Purchase purchasePremium = inventory.getDetail("premium");
            Purchase purchasePremiumPromo = inventory.getDetail("premium_promo");

            // Ownership needs both a purchase and a matching developer payload. The same pattern
            // repeats for every item below.
            ownsA2 = (purchaseA2 != null && verifyPurchase(purchaseA2));
            Log.d("Oxford3000.Premium", "User is " + (ownsA2 ? "LANG_LEVEL_A2" : "NOT LANG_LEVEL_A2"));
            Crashlytics.log("User is " + (ownsA2 ? "LANG_LEVEL_A2" : "NOT LANG_LEVEL_A2"));
            ownsB1 = (purchaseB1 != null && verifyPurchase(purchaseB1));
            Log.d("Oxford3000.Premium", "User is " + (ownsB1 ? "LANG_LEVEL_B1" : "NOT LANG_LEVEL_B1"));
            Crashlytics.log("User is " + (ownsB1 ? "LANG_LEVEL_B1" : "NOT LANG_LEVEL_B1"));
            ownsB2 = (purchaseB2 != null && verifyPurchase(purchaseB2));
            Log.d("Oxford3000.Premium", "User is " + (ownsB2 ? "LANG_LEVEL_B2" : "NOT LANG_LEVEL_B2"));
            Crashlytics.log("User is " + (ownsB2 ? "LANG_LEVEL_B2" : "NOT LANG_LEVEL_B2"));
            ownsC1 = (purchaseC1 != null && verifyPurchase(purchaseC1));
            Log.d("Oxford3000.Premium", "User is " + (ownsC1 ? "LANG_LEVEL_C1" : "NOT LANG_LEVEL_C1"));
            Crashlytics.log("User is " + (ownsC1 ? "LANG_LEVEL_C1" : "NOT LANG_LEVEL_C1"));
            ownsC2 = (purchaseC2 != null && verifyPurchase(purchaseC2));
            Log.d("Oxford3000.Premium", "User is " + (ownsC2 ? "LANG_LEVEL_C2" : "NOT LANG_LEVEL_C2"));
            Crashlytics.log("User is " + (ownsC2 ? "LANG_LEVEL_C2" : "NOT LANG_LEVEL_C2"));
            ownsMy = (purchaseMy != null && verifyPurchase(purchaseMy));
            Log.d("Oxford3000.Premium", "User is " + (ownsMy ? "LANG_LEVEL_MY" : "NOT LANG_LEVEL_MY"));
            Crashlytics.log("User is " + (ownsMy ? "LANG_LEVEL_MY" : "NOT LANG_LEVEL_MY"));
            ownsPremium = (purchasePremium != null && verifyPurchase(purchasePremium));
            Log.d("Oxford3000.Premium", "User is " + (ownsPremium ? "PREMIUM" : "NOT PREMIUM"));
            Crashlytics.log("User is " + (ownsPremium ? "PREMIUM" : "NOT PREMIUM"));
            ownsPremiumPromo = (purchasePremiumPromo != null && verifyPurchase(purchasePremiumPromo));
            Log.d("Oxford3000.Premium", "User is " + (ownsPremiumPromo ? "PREMIUM_PROMO" : "NOT PREMIUM_PROMO"));
            Crashlytics.log("User is " + (ownsPremiumPromo ? "PREMIUM_PROMO" : "NOT PREMIUM_PROMO"));

            // Order ids are stored for every purchase the inventory returned, whether or not it
            // passed verification above.
            if(purchaseA2 != null) {
                String order = purchaseA2.getOrderId();
                savePurchase("purchase_a2",order);
            }
            if(purchaseB1 != null) {
                String order = purchaseB1.getOrderId();
                savePurchase("purchase_b1",order);
            }
            if(purchaseB2 != null) {
                String order = purchaseB2.getOrderId();
                savePurchase("purchase_b2",order);
            }
            if(purchaseC1 != null) {
                String order = purchaseC1.getOrderId();
                savePurchase("purchase_c1",order);
            }
            if(purchaseC2 != null) {
                String order = purchaseC2.getOrderId();
                savePurchase("purchase_c2",order);
            }
            if(purchaseMy != null) {
                String order = purchaseMy.getOrderId();
                savePurchase("purchase_my",order);
            }
            if(purchasePremium != null) {
                String order = purchasePremium.getOrderId();
                savePurchase("purchase_premium",order);
            }
            if(purchasePremiumPromo != null) {
                String order = purchasePremiumPromo.getOrderId();
                savePurchase("purchase_premium_promo",order);
            }


            // refreshPurchasedState only acts on flags that are true. An item found not owned
            // keeps whatever button state and saved level it already had.
            refreshPurchasedState();
            showWaitingScreen(false);
            Log.d("Oxford3000.Premium", "Initial inventory query finished; enabling main UI.");
            Crashlytics.log("Initial inventory query finished; enabling main UI.");
        }
    };

    // User clicked the "Upgrade to Premium" button.
    public void onUpgradeAppButtonClicked(View arg0) {
        Log.d("Oxford3000.Premium", "Buy Premium button clicked; launching purchase flow for upgrade.");
        Crashlytics.log("Buy Premium button clicked; launching purchase flow for upgrade.");
        // The overlay stays up until purchaseListener runs, or until the launch below throws.
        showWaitingScreen(true);

        String payload = developerPayload;
        try {
            // Records that the premium button was chosen as the buy_checker user property before
            // the flow opens.
            analytics.setUserProperty("buy_checker", "Premium");
            // The flow is started with RC_REQUEST. Its result returns through onActivityResult to
            // the helper, which then calls purchaseListener.
            iabHelper.launchPurchaseFlow(this,currentSku,RC_REQUEST,purchaseListener,payload);
        } catch (IabHelper.IabAsyncInProgressException e) {
            showError("Error launching purchase flow. Another async operation in progress.");
            // No result will arrive when the launch throws, so the overlay is hidden here.
            showWaitingScreen(false);
        }

    }

    // A language level button was clicked; start the purchase flow for that level.
    public void onBuyLangLevel(View arg0,String thisSKU) {
        // Called from the per-level buttons wired in setupGetItButtons with their SKU, for example
        // access_to_c1.
        Log.d("Oxford3000.Premium", "Buy langLevel button clicked; launching purchase flow for upgrade.");
        Crashlytics.log("Buy langLevel button clicked; launching purchase flow for upgrade.");
        showWaitingScreen(true);

        Log.d("Oxford3000.Premium", "Launching purchase flow for langLevel.");

        String payload = developerPayload;
        try {
            // Stores the raw SKU, such as access_to_c1, while the premium button stores the label
            // Premium.
            analytics.setUserProperty("buy_checker",thisSKU);
            // Uses the same request code and listener as the premium flow, so purchaseListener
            // tells the items apart only by the returned SKU.
            iabHelper.launchPurchaseFlow(this,thisSKU,RC_REQUEST,purchaseListener,payload);
        }
        catch (IabHelper.IabAsyncInProgressException e) {
            showError("Error launching purchase flow. Another async operation in progress.");
            showWaitingScreen(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are ignored once onDestroy has disposed of the helper.
        Log.d("Oxford3000.Premium", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (iabHelper == null) return;

        // Let the helper handle the purchase result; otherwise pass it on
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // A result the helper does not recognize goes to the default handling.
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("Oxford3000.Premium", "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Returns true only when the purchase's developer payload equals developerPayload. The SKU and
     * order id are read only for the log line; for example, a purchase sent with the current
     * payload passes whatever its SKU.
     */
    boolean verifyPurchase(Purchase purchase) {
        String payload = purchase.getDeveloperPayload();
        String sku = purchase.getSku();
        String order = purchase.getOrderId();
        String tokenCredi = developerPayload;
        String message = "verifyDeveloperPayload_sku_" + sku + "_OrderId_" + order +"_token_"+tokenCredi+"_payload_"+payload;
        Crashlytics.log(message);
        // equals is called on the payload taken from the purchase, compared against this
        // activity's value.
        return payload.equals(tokenCredi);
    }

    // We're being destroyed. It's important to dispose of the helper here!
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The receiver is unregistered before the helper is disposed, so a broadcast cannot reach
        // onAction after iabHelper becomes null.
        if (purchaseReceiver != null) {
            unregisterReceiver(purchaseReceiver);
        }

        // very important:
        Log.d("Oxford3000.Premium", "Destroying helper.");
        if (iabHelper != null) {
            iabHelper.dispose();
            // Setting the field to null is what the listeners check to ignore late callbacks.
            iabHelper = null;
        }
    }

    /**
     * Click handler for the close control; it starts MainActivity without finishing this activity.
     */
    public void onClickClose(View view) {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    private void applyPromoLayout() {
        // Promo mode needs both the isPromo intent extra and a user who is not yet subscribed;
        // otherwise the layout and currentSku stay as they are.
        if(getIntent().getBooleanExtra("isPromo", false)&&
                !UserData.instance.isSubscribed(this)) {
            TextView discont_code = (TextView) findViewById(R.id.save_value);
            // Shows the lesson code from UserData in the save_value text view.
            discont_code.setText(UserData.instance.getLessonCode());
            // From here on the premium button buys the promo item.
            currentSku = "premium_promo";

            LinearLayout sku_item = (LinearLayout) findViewById(R.id.sku_card);
            // The card, button, book image and "my" level label are recolored red to mark the
            // promo offer.
            sku_item.setBackground(getResources().getDrawable(R.drawable.widget_select_voc_red));
            Button getItPremium = (Button) findViewById(R.id.get_it_premium);
            getItPremium.setBackground(getResources().getDrawable(R.drawable.button_select_voc_red));

            ImageView bookImage = (ImageView) findViewById(R.id.book);
            bookImage.setColorFilter(ContextCompat.getColor(this,R.color.redDARK_DARK), PorterDuff.Mode.MULTIPLY);

            TextView my_level = (TextView)findViewById(R.id.my);
            my_level.setTextColor(getResources().getColor(R.color.redMAIN));
            my_level.setBackground(getResources().getDrawable(R.drawable.premium_lang_level_red_dark));
        }
    }

    /**
     * Wires one click listener per level button plus the premium button. Any exception thrown
     * while starting a flow is caught and shown as a short toast.
     */
    private void setupGetItButtons(){
        // The SKU strings double as part of the button ids, so they must match both the billing
        // SKUs and the layout ids.
        List<String> skus = new ArrayList<>(Arrays.asList("access_to_a2",
                "access_to_b1","access_to_b2","access_to_c1","access_to_c2","access_to_my"));

        for (final String sku : skus){
            // Builds the id name from the SKU. For example, access_to_c2 gives
            // get_it_access_to_c2, the same id refreshPurchasedState uses directly.
            int viewID = getResources().getIdentifier("get_it_" + sku, "id", getPackageName());
            Button buttonForSKU = (Button) findViewById(viewID);

            // Each anonymous listener captures its own final sku from the loop.
            buttonForSKU.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        onBuyLangLevel(view, sku);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(PremiumActivity.this, "There is something wrong " +
                                " with Billing. Please try later",Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        Button getItPremium = (Button) findViewById(R.id.get_it_premium);
        getItPremium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Routes through onUpgradeAppButtonClicked, which reads currentSku at click
                    // time.
                    onUpgradeAppButtonClicked(view);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(PremiumActivity.this, "There is something wrong " +
                            " with Billing. Please try later",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Turns each true flag into a disabled button labelled purchased and saves that ownership into
     * UserData. It never reverses a false flag.
     */
    private void refreshPurchasedState(){
        if (ownsA2){
            Button buttonForSKU = (Button) findViewById(R.id.get_it_access_to_a2);
            buttonForSKU.setEnabled(false);
            buttonForSKU.setText(getResources().getString(R.string.purchased));
            buttonForSKU.setBackground(getResources().getDrawable(R.drawable.button_select_voc_disable));

            // Ownership is persisted here as well as in the purchase listener, so items found by
            // an inventory query also reach UserData.
            UserData.instance.saveLevel(this,"a2",true);
        }
        if (ownsB1){
            Button buttonForSKU = (Button) findViewById(R.id.get_it_access_to_b1);
            buttonForSKU.setEnabled(false);
            buttonForSKU.setText(getResources().getString(R.string.purchased));
            buttonForSKU.setBackground(getResources().getDrawable(R.drawable.button_select_voc_disable));

            UserData.instance.saveLevel(this,"b1",true);
        }
        if (ownsB2){
            Button buttonForSKU = (Button) findViewById(R.id.get_it_access_to_b2);
            buttonForSKU.setEnabled(false);
            buttonForSKU.setText(getResources().getString(R.string.purchased));
            buttonForSKU.setBackground(getResources().getDrawable(R.drawable.button_select_voc_disable));

            UserData.instance.saveLevel(this,"b2",true);
        }
        if (ownsC1){
            Button buttonForSKU = (Button) findViewById(R.id.get_it_access_to_c1);
            buttonForSKU.setEnabled(false);
            buttonForSKU.setText(getResources().getString(R.string.purchased));
            buttonForSKU.setBackground(getResources().getDrawable(R.drawable.button_select_voc_disable));

            UserData.instance.saveLevel(this,"c1",true);
        }
        if (ownsC2){
            Button buttonForSKU = (Button) findViewById(R.id.get_it_access_to_c2);
            buttonForSKU.setEnabled(false);
            buttonForSKU.setText(getResources().getString(R.string.purchased));
            buttonForSKU.setBackground(getResources().getDrawable(R.drawable.button_select_voc_disable));

            UserData.instance.saveLevel(this,"c2",true);
        }
        if (ownsMy){
            Button buttonForSKU = (Button) findViewById(R.id.get_it_access_to_my);
            buttonForSKU.setEnabled(false);
            buttonForSKU.setText(getResources().getString(R.string.purchased));
            buttonForSKU.setBackground(getResources().getDrawable(R.drawable.button_select_voc_disable));

            UserData.instance.saveLevel(this,"my",true);
        }
        // premium and premium_promo disable the same button and card, since both share one premium
        // offer on screen.
        if (ownsPremium){
            Button getItPremium = (Button) findViewById(R.id.get_it_premium);
            getItPremium.setEnabled(false);
            getItPremium.setText(getResources().getString(R.string.purchased));
            getItPremium.setBackground(getResources().getDrawable(R.drawable.button_select_voc_disable));

            LinearLayout oxford_book = (LinearLayout) findViewById(R.id.sku_card);
            oxford_book.setBackground(getResources().getDrawable(R.drawable.widget_select_voc_disable));
            UserData.instance.saveSubscribed(this,true);
        }
        if(ownsPremiumPromo){
            Button getItPremium = (Button) findViewById(R.id.get_it_premium);
            getItPremium.setEnabled(false);
            getItPremium.setText(getResources().getString(R.string.purchased));
            getItPremium.setBackground(getResources().getDrawable(R.drawable.button_select_voc_disable));

            LinearLayout oxford_book = (LinearLayout) findViewById(R.id.sku_card);
            oxford_book.setBackground(getResources().getDrawable(R.drawable.widget_select_voc_disable));
            UserData.instance.saveSubscribed(this,true);
        }
    }

    // Stores the order id of a purchase in the purchases database.
    private void savePurchase(String item, String orderId) {
        // Any exception is printed and dropped, so a failed write never interrupts the purchase
        // flow.
        try {
            // SQL Database
            WordDatabaseHelper dbHelper = new WordDatabaseHelper(this, "oxford_purchases.db", 1);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // The table is read as a single row with _id 0 and one column per item.
            Cursor cursor = db.query("purchases",
                    null,
                    "_id = ?",
                    new String[]{Integer.toString(0)},
                    null, null, null);

            // setup purchase
            if (cursor.moveToFirst()) {
                ContentValues cvv = new ContentValues();
                // An empty order id is stored as "empty" so the column still shows the item was
                // seen.
                if (orderId.equals("")){
                    orderId = "empty";
                }
                // item is the column name, for example purchase_c1, and the order id is its value.
                cvv.put(item, orderId);
                // Only updates an existing row. If the _id 0 row is missing, nothing is written.
                db.update("purchases",
                        cvv,
                        "_id = ?",
                        new String[]{Integer.toString(0)});
            }
            // The cursor is used only to test whether the row exists and is closed before the
            // helper.
            cursor.close();
            dbHelper.close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // Enables or disables the "please wait" screen.
    protected void showWaitingScreen(boolean show) {
        // INVISIBLE hides the overlay but keeps its place in the layout.
        RelativeLayout waitingScreen = (RelativeLayout) findViewById(R.id.waiting_screen);
        if (show)
            waitingScreen.setVisibility(View.VISIBLE);
        else
            waitingScreen.setVisibility(View.INVISIBLE);

    }

    void showError(String message) {
        // Logs the message at error level, then shows it to the user with an "Error: " prefix.
        Log.e("Oxford3000.Premium", "**** Oxford 3000 Error: " + message);
        showAlert("Error: " + message);
    }

    void showAlert(String message) {
        // The OK button has no listener, so tapping it only dismisses the dialog.
        AlertDialog.Builder bld = new AlertDialog.Builder (this);
        bld.setMessage(message);
        bld.setPositiveButton("OK", null);
        Log.d("Oxford3000.Premium", "Showing alert dialog: " + message);
        bld.create().show();
    }

    // Request code for the purchase flow.
    static final int RC_REQUEST = 10001;

}
