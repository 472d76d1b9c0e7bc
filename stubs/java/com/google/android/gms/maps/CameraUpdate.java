// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps SDK, play-services-maps): a
// camera move made by CameraUpdateFactory and applied by GoogleMap.moveCamera/animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    /** Computes the new camera from the current one and the map's size and padding. */
    interface Move {
        CameraPosition apply(CameraPosition current, GoogleMap map);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
