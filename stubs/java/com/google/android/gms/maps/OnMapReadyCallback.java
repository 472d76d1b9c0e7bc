// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Google Maps SDK,
// play-services-maps): the callback of SupportMapFragment.getMapAsync.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
