// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps SDK,
// play-services-maps): the marker image made by BitmapDescriptorFactory. Nothing is drawn here,
// so it only keeps what it was made from (a drawable resource id or a bitmap).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }
}
