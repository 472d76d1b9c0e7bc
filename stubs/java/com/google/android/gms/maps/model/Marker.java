// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps SDK, play-services-maps),
// written from this app's calls: getPosition/setPosition, getRotation/setRotation (also reached by
// android.util.Property.of(Marker.class, ..., "position"/"rotation") in AnimationUtils) and
// remove(). Made by GoogleMap.addMarker; remove() takes it off that map.
package com.google.android.gms.maps.model;

public final class Marker {

    private LatLng position;
    private float rotation;
    private final String title;
    private final BitmapDescriptor icon;
    /**
     * The icon and flat flag are kept but nothing reads them, while Google's Marker has isFlat;
     * the map therefore never learns how this marker is drawn.
     */
    private final boolean flat;
    private final Runnable onRemove;

    /**
     * Used by GoogleMap.addMarker; onRemove takes the marker off the map's list.
     */
    public Marker(MarkerOptions options, Runnable onRemove) {
        this.position = options.getPosition();
        this.rotation = options.getRotation();
        this.title = options.getTitle();
        this.icon = options.getIcon();
        this.flat = options.isFlat();
        this.onRemove = onRemove;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        if (latLng == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = latLng;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public String getTitle() {
        return title;
    }

    public void remove() {
        onRemove.run();
    }
}
