/*
 * Maps a free-text menu or link name to a drawable. It tests, in a fixed order, whether the
 * lower-cased name contains one of several keywords, and falls back to a generic label icon.
 */
package com.w38s.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.paketkuotadata.apk.R;

public class IconProvider {
    private Context context;

    public IconProvider(Context context) {
        this.context = context;
    }

    /**
     * The first matching keyword wins, so the order decides names that hold more than one keyword.
     * "Kirim SMS" contains "kirim" and gets the send icon, not the SMS one, and "Transfer Deposit"
     * gets the transfer icon. A null name throws NullPointerException at the first toLowerCase.
     */
    public Drawable getIcon(String name) {
        // Matching is by substring, so "Downline Bonus" hits this first test. The " line" test
        // further down needs a leading space. "Chat Line" gets the line icon, while "Online Help"
        // does not match it and, having no other keyword, gets the default label icon.
        if (name.toLowerCase().contains("downline"))
            return context.getResources().getDrawable(R.drawable.ic_group_black_24dp);
        else if (name.toLowerCase().contains("whatsapp"))
            return context.getResources().getDrawable(R.drawable.ic_whatsapp);
        else if (name.toLowerCase().contains("telegram"))
            return context.getResources().getDrawable(R.drawable.ic_telegram);
        else if (name.toLowerCase().contains("reseller"))
            return context.getResources().getDrawable(R.drawable.ic_reseller);
        else if (name.toLowerCase().contains("bantuan"))
            return context.getResources().getDrawable(R.drawable.ic_help_outline_black_24dp);
        else if (name.toLowerCase().contains("transfer"))
            return context.getResources().getDrawable(R.drawable.ic_transfer);
        else if (name.toLowerCase().contains("send") || name.toLowerCase().contains("kirim"))
            return context.getResources().getDrawable(R.drawable.ic_send);
        else if (name.toLowerCase().contains("sms"))
            return context.getResources().getDrawable(R.drawable.ic_sms);
        else if (name.toLowerCase().contains("facebook"))
            return context.getResources().getDrawable(R.drawable.ic_facebook);
        else if (name.toLowerCase().contains("instagram"))
            return context.getResources().getDrawable(R.drawable.ic_instagram);
        else if (name.toLowerCase().contains("android") || name.toLowerCase().contains("apk"))
            return context.getResources().getDrawable(R.drawable.ic_android);
        else if (name.toLowerCase().contains("video") || name.toLowerCase().contains("vidio") || name.toLowerCase().contains("youtube"))
            return context.getResources().getDrawable(R.drawable.ic_play_circle_outline_black_24dp);
        else if (name.toLowerCase().contains("ticket") || name.toLowerCase().contains("tiket"))
            return context.getResources().getDrawable(R.drawable.ic_ticket);
        else if (name.toLowerCase().contains("harga"))
            return context.getResources().getDrawable(R.drawable.ic_local_offer_black_24dp);
        else if (name.toLowerCase().contains("deposit"))
            return context.getResources().getDrawable(R.drawable.ic_deposit);
        else if (name.toLowerCase().contains(" line"))
            return context.getResources().getDrawable(R.drawable.ic_line);
        else if (name.toLowerCase().contains("twitter"))
            return context.getResources().getDrawable(R.drawable.ic_twitter);
        else
            return context.getResources().getDrawable(R.drawable.ic_label_outline_black_24dp);
    }
}
