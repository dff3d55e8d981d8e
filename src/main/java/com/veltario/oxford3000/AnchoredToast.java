/*
 * Builds a standard Android Toast, optionally with an icon beside its text, then recolours it and
 * moves it so it appears over an anchor view. Either constructor creates the Toast at once.
 * styleToast() must then be called to apply the colour theme, text size and gravity offsets, and
 * it returns the same Toast for the caller to show. The offset is the distance from the root
 * view's centre to the centre of the anchor's visible rectangle, moved up by the height of the
 * anchor's parent.
 */
package com.veltario.oxford3000;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class AnchoredToast
{
    private Context context;
    private View anchorView;

    private String text;
    /**
     * Zero keeps the toast's default text size, because styleToast() applies only a non-zero
     * value.
     */
    private float textSize = 0;

    private int duration;
    /**
     * Only values 1 to 4 select a palette in styleToast(); any other value keeps the platform
     * colours.
     */
    private int colorTheme;

    private ImageView imageView;

    private Toast toast;

    public AnchoredToast(Context context, View anchorView, String text, float textSize, int duration, int colorTheme)
    {
        this.context = context;
        this.anchorView = anchorView;
        this.text = text;
        this.textSize = textSize;
        this.duration = duration;
        this.colorTheme = colorTheme;

        this.toast = Toast.makeText(context, text, duration);
    }

    public AnchoredToast(Context context, View anchorView, int icon, String text, float textSize, int duration, int colorTheme)
    {
        this.context = context;
        this.anchorView = anchorView;
        this.imageView = imageView;
        this.text = text;
        this.textSize = textSize;
        this.duration = duration;
        this.colorTheme = colorTheme;

        this.toast = Toast.makeText(context, text, duration);
        // The message TextView is found in the toast's default view by android.R.id.message. If it
        // is found, the icon resource goes on its left at intrinsic size; otherwise the toast
        // shows text only.
        TextView messageView = (TextView) toast.getView().findViewById(android.R.id.message);
        if (messageView != null)
            messageView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
    }

    public Toast styleToast()
    {
        View view = toast.getView();
        TextView tv = (TextView) view.findViewById(android.R.id.message);
        switch (colorTheme)
        {
            case 1:
                view.setBackgroundColor(context.getResources().getColor(R.color.firstSOFT));
                tv.setTextColor(context.getResources().getColor(R.color.firstMAIN));
                break;
            case 2:
                view.setBackgroundColor(context.getResources().getColor(R.color.firstMAIN));
                tv.setTextColor(context.getResources().getColor(R.color.firstSOFT));
                break;
            case 3:
                view.setBackgroundColor(context.getResources().getColor(R.color.secondACCENT));
                tv.setTextColor(context.getResources().getColor(R.color.secondMAIN));
                break;
            case 4:
                view.setBackgroundColor(context.getResources().getColor(R.color.thirdMAIN));
                tv.setTextColor(context.getResources().getColor(R.color.thirdDARK_DARK));
                break;
        }

        if (textSize != 0)
            tv.setTextSize(textSize);

        int xOffset = 0;
        int yOffset = 0;
        // The parent's height is subtracted from the vertical offset in both branches below, which
        // moves the toast up by that amount.
        int parentHeight = ((View) anchorView.getParent()).getHeight();

        Rect anchorViewRect = new Rect();
        // If no part of the anchor is visible on screen, both offsets stay 0 and the toast sits at
        // the screen centre.
        boolean isVisible = anchorView.getGlobalVisibleRect(anchorViewRect);

        // Offsets from the center of the root view to the center of the anchor
        if (isVisible)
        {
            View rootView = anchorView.getRootView();

            int xCenterRootView = rootView.getRight() / 2;
            int yCenterRootView = rootView.getBottom() / 2;

            int xCenterViewAnchorRect = (anchorViewRect.right - anchorViewRect.left) / 2 + anchorViewRect.left;
            int yCenterViewAnchorRect = (anchorViewRect.bottom - anchorViewRect.top) / 2 + anchorViewRect.top;

            // Both branches equal anchorCentreY - rootCentreY - parentHeight. For example, a root
            // bottom of 1920 gives a centre of 960 and an anchor spanning 300..400 gives 350, so
            // with a parent height of 100 yOffset is -610 - 100 = -710.
            if (yCenterViewAnchorRect <= yCenterRootView)
                yOffset = -(yCenterRootView - yCenterViewAnchorRect) - parentHeight;
            else
                yOffset = yCenterViewAnchorRect - yCenterRootView - parentHeight;

            // As with y, the two branches together give anchorCentreX - rootCentreX. A root right
            // edge of 1080 (centre 540) and an anchor spanning 700..900 (centre 800) give an
            // xOffset of 260.
            if (xCenterViewAnchorRect >= xCenterRootView)
            {

                xOffset = xCenterViewAnchorRect - xCenterRootView;
            }

            if (xCenterViewAnchorRect < xCenterRootView)
            {
                xOffset = -(xCenterRootView - xCenterViewAnchorRect);
            }
        }

        // Gravity.CENTER makes both offsets relative to the screen centre, which matches how they
        // were computed above.
        toast.setGravity(Gravity.CENTER, xOffset, yOffset);

        return toast;
    }

}
