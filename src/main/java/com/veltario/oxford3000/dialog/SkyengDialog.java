/*
 * Shows an advertising dialog whose title, description and button label come from AdConfig, and
 * records views and clicks with Firebase Analytics. The constructor loads AdConfig from storage,
 * keeps the caller's intent and link, and builds and shows a separate Dialog held in a field. The
 * continue button marks that more was requested, saves AdConfig and opens the configured ads URL.
 * The cancel button closes the dialog and starts the intent passed in. A context menu handler
 * copies a text view's text to the clipboard.
 */
package com.veltario.oxford3000.dialog;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.veltario.oxford3000.R;
import com.veltario.oxford3000.progress.AdConfig;
import com.google.firebase.analytics.FirebaseAnalytics;

public class SkyengDialog extends Dialog {

    private Context context;
    private Dialog dialog;
    /**
     * Started by the cancel button after the dialog closes.
     */
    private Intent intent;
    /**
     * Used only as an analytics parameter; the page that opens comes from AdConfig.
     */
    private String link;
    private FirebaseAnalytics mFirebaseAnalytics;

    public SkyengDialog(Context context, Intent intent, String link) {
        super(context);

        this.context = context;
        // Must run before setupViews, which reads every label and the URL from AdConfig.instance.
        AdConfig.loadAdConfig(context);

        dialog = new Dialog(context);
        this.intent = intent;
        this.link = link;

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        setupViews();
    }

    private void setupViews() {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_skyeng);

        final TextView titleView = (TextView) dialog.findViewById(R.id.skyeng_title);
        // The title text shrinks to fit its view, but not below size 24.
        me.grantland.widget.AutofitHelper.create(titleView).setMinTextSize(24.0F);
        titleView.setText(AdConfig.instance.getAdTitle());

        final TextView descriptionSkyeng = (TextView) dialog.findViewById(R.id.skyeng_description);
        descriptionSkyeng.setText(AdConfig.instance.getAdDescription());

        final Button continueButton = (Button) dialog.findViewById(R.id.go_to_skyeng_button);
        // If the label cannot be read, the exception is printed and the button keeps its layout
        // text.
        try {
            continueButton.setText(AdConfig.instance.getContinueLabel(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                // The flag is saved before the link opens, so the stored config already holds it.
                AdConfig.instance.setShowLearnMore(true);
                AdConfig.saveAdConfig(context);
                openLink();
            }
        });

        final Button button_cancel = (Button) dialog.findViewById(R.id.cancel_button);
        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                context.startActivity(intent);
            }
        });

        // A show event is logged each time the dialog is built, just before it appears.
        Bundle bundle = new Bundle();
        bundle.putString("action", "show");
        mFirebaseAnalytics.logEvent("skyeng", bundle);

        dialog.show();
    }

    private void openLink() {
        String adsUrl = AdConfig.instance.getAdsUrl() ;

        Bundle bundle = new Bundle();
        bundle.putString("link", link);
        bundle.putString("action", "following link");
        mFirebaseAnalytics.logEvent("skyeng", bundle);

        // ACTION_VIEW with the parsed URL lets the system choose an app that can open it; the
        // click event is logged first, with the link passed to the constructor.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adsUrl)));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Long-press handling: a 50 ms vibration, then the pressed view's text is copied and a
        // toast confirms it; v must be a TextView or the cast throws.
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(50);
        TextView textView = (TextView) v;

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(textView.getText());

        Toast.makeText(context, context.getResources().getString(R.string.copy_text), Toast.LENGTH_SHORT).show();
    }
}
