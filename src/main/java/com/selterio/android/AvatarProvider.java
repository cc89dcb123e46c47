/*
 * Turns a contact's presence into a status icon bitmap. An available presence gets the online
 * drawable, and a null or unavailable one gets the offline drawable, which is then drawn onto a
 * new ARGB bitmap.
 */
package com.selterio.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.selterio.R;

import other.melody.ejabberd.packet.Presence;

public class AvatarProvider {
    private final Context context;

    public AvatarProvider(Context context) {
        this.context = context;
    }

    public Bitmap getStatusIcon(Presence presence) {
        int res = presence != null && presence.isAvailable() ? R.drawable.status_online : R.drawable.status_ofline;
        Drawable d = context.getResources().getDrawable(res);
        // A drawable with no intrinsic size, such as a plain colour that reports -1, falls back to
        // 24 by 24 pixels, since createBitmap rejects sizes that are not positive.
        int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : 24;
        int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : 24;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, w, h);
        d.draw(new Canvas(bitmap));
        return bitmap;
    }
}
