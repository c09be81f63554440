/*
 * Static helpers that share no state beyond one SecureRandom: RandomString builds random
 * letter-and-digit strings, and showTooltip pops a text label under a view.
 */
package com.privavia.matecon;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.security.SecureRandom;

/**
 * Small helpers shared by several screens.
 */
public class Config {

    /**
     * The 62 characters RandomString draws from, each equally likely because nextInt is uniform
     * over the length.
     */
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    /**
     * Random letters and digits of the given length (ServiceHandler's IV).
     */
    public static String RandomString(int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * Shows a small tooltip with the text below the anchor; a touch outside dismisses it.
     */
    public static void showTooltip(Activity activity, View anchor, String text, Typeface typeface) {
        // Returns quietly when the screen is finishing or the anchor is not attached to a window,
        // since the popup would have no window to attach to.
        if (activity == null || anchor == null || activity.isFinishing() || anchor.getWindowToken() == null)
            return;
        float density = activity.getResources().getDisplayMetrics().density;
        // Padding scales with screen density. At density 2.0, 8 dp is 16 px, giving 16 px at the
        // sides and 8 px at top and bottom.
        int pad = Math.round(8 * density);

        TextView tooltip = new TextView(activity);
        tooltip.setText(text);
        tooltip.setTypeface(typeface);
        tooltip.setTextColor(Color.WHITE);
        tooltip.setTextSize(13);
        tooltip.setBackgroundColor(Color.parseColor("#DD333333"));
        tooltip.setPadding(pad, pad / 2, pad, pad / 2);

        // The popup is not focusable, so the screen keeps its input, and the transparent
        // background lets an outside touch dismiss it.
        PopupWindow popup = new PopupWindow(tooltip, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.showAsDropDown(anchor, pad, 0);
    }
}
