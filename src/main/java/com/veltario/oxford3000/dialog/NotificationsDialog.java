/*
 * Shows one of three prompts in a title-less dialog built from the enable-notifications layout,
 * chosen by the int given to the constructor. The constructor creates a separate Dialog held in a
 * field, wires its single button in setup and shows it at once, so creating the object is enough
 * to display it. Type 1 sends the user to the system notification settings. Type 2 switches on the
 * app's own notification sending in UserData. Type 3 jumps to a tab of MainActivity.
 */
package com.veltario.oxford3000.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.veltario.oxford3000.MainActivity;
import com.veltario.oxford3000.R;
import com.veltario.oxford3000.progress.UserData;

public class NotificationsDialog extends Dialog {
    private Context context;
    /**
     * The window that setup fills and shows.
     */
    private Dialog dialog;

    public NotificationsDialog(Context context, int typeOfDialog) {
        super(context);

        dialog = new Dialog(context);
        this.context = context;

        setup(typeOfDialog);
    }

    private void setup(int typeOfDialog) {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_enable_notifications);
        dialog.setCancelable(true);

        // Any type other than 1 to 3 leaves the layout's default text and adds no click listener.
        final Button actionButton = (Button) dialog.findViewById(R.id.go_settings_button);
        switch (typeOfDialog) {
            case 1:
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        // API 26 and later can open this app's notification settings by package
                        // name; older versions only get the general application settings screen.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //Android 8.0+ (API 26+)
                            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                            context.startActivity(intent);
                        } else {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                            context.startActivity(intent);
                        }
                    }
                });
                break;
            case 2:
                final TextView dialog_oops_message = (TextView) dialog.findViewById(R.id.oops_message);
                dialog_oops_message.setText(context.getResources()
                        .getString(R.string.enable_notifications_app_settings));
                actionButton.setText(context.getResources()
                        .getString(R.string.turn_on_notifications));
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // UserData is reloaded before the flag is set, so the save below writes
                        // the current stored state along with it.
                        UserData.loadFromFile(context);
                        UserData.instance.saveSendNotifications(context, true);
                        UserData.saveToFile(context);
                        dialog.cancel();
                    }
                });
                break;
            case 3:
                final TextView dialog_oops_message_3 = (TextView) dialog.findViewById(R.id.oops_message);
                dialog_oops_message_3.setText(context.getResources()
                        .getString(R.string.dialog_go_to_vocabulary));
                actionButton.setText(context.getResources().getString(R.string.go_button));
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cast below requires the context to be a MainActivity; any other
                        // context throws ClassCastException when the button is tapped.
                        dialog.cancel();

                        ((MainActivity) context).showTab(2);
                    }
                });
                break;
        }

        // Shown at the end of setup, so the dialog appears as soon as the constructor returns.
        dialog.show();
    }
}
