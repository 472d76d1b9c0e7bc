// Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps SDK, play-services-maps),
// written from this app's calls. Nothing is drawn: the map keeps its camera position, markers,
// padding, map type and my-location switch. moveCamera and animateCamera both set the camera at
// once (there are no animation frames), and the camera-idle listener is then called once, posted
// on the main thread, when the camera has stopped (several moves in one main-thread task give one
// idle call).
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    private static final float MIN_ZOOM = 2.0f;
    /**
     * Fixed here, while on the real map the highest zoom depends on the map type and the camera's
     * location.
     */
    private static final float MAX_ZOOM = 21.0f;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final SupportMapFragment fragment;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final int[] padding = new int[4];

    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private OnCameraIdleListener onCameraIdleListener;
    private boolean idlePending;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /**
     * There is no thread check here, while the real map throws IllegalStateException when it is
     * called off the main thread.
     */
    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.move.apply(cameraPosition, this);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        cameraPosition = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        postCameraIdle();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker[] holder = new Marker[1];
        Marker marker = new Marker(options, new Runnable() {
            @Override
            public void run() {
                markers.remove(holder[0]);
            }
        });
        holder[0] = marker;
        markers.add(marker);
        return marker;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stored, with no permission check, while the real map throws SecurityException
        // unless a location permission has been granted.
        myLocationEnabled = enabled;
    }

    /** The markers on the map, in the order they were added. (Stand-in accessor for tests.) */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /** {left, top, right, bottom} as last given to setPadding. (Stand-in accessor for tests.) */
    public int[] getPadding() {
        return padding.clone();
    }

    int getWidth() {
        View view = fragment.getView();
        return view == null ? 0 : view.getWidth();
    }

    int getHeight() {
        View view = fragment.getView();
        return view == null ? 0 : view.getHeight();
    }

    float getDensity() {
        View view = fragment.getView();
        Resources resources = view == null ? Resources.getSystem() : view.getResources();
        return resources.getDisplayMetrics().density;
    }

    private void postCameraIdle() {
        if (idlePending) {
            return;
        }
        idlePending = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                idlePending = false;
                if (onCameraIdleListener != null && fragment.getView() != null) { // not once the map is gone
                    onCameraIdleListener.onCameraIdle();
                }
            }
        });
    }
}
