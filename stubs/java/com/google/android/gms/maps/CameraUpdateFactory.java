// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Maps SDK,
// play-services-maps), written from this app's calls: zoomTo, newLatLngZoom and newLatLngBounds.
// Zoom follows the Web Mercator tiling the real map uses: the world is 256 dp wide at zoom 0 and
// doubles with each level.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, GoogleMap map) {
                return new CameraPosition(current.target, zoom, current.tilt, current.bearing);
            }
        });
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, GoogleMap map) {
                return new CameraPosition(latLng, zoom, current.tilt, current.bearing);
            }
        });
    }

    /**
     * Centers on the bounds and takes the largest zoom at which they fit in the map view less the
     * map padding and this padding (in px) on each side. While the map view has no size yet, the
     * zoom is left as it is.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, GoogleMap map) {
                int[] mapPadding = map.getPadding();
                float width = map.getWidth() - mapPadding[0] - mapPadding[2] - 2 * padding;
                float height = map.getHeight() - mapPadding[1] - mapPadding[3] - 2 * padding;
                float zoom = current.zoom;
                // The real SDK does not keep the zoom here: it throws IllegalStateException when
                // newLatLngBounds is applied before the map view has been laid out.
                if (width > 0 && height > 0) {
                    double west = bounds.southwest.longitude;
                    double east = bounds.northeast.longitude;
                    double lngFraction = ((east - west) + (west > east ? 360.0 : 0.0)) / 360.0;
                    double latFraction = (mercatorY(bounds.northeast.latitude)
                            - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
                    double worldPx = 256.0 * map.getDensity();
                    double zoomX = lngFraction > 0 ? log2(width / (worldPx * lngFraction)) : Double.MAX_VALUE;
                    double zoomY = latFraction > 0 ? log2(height / (worldPx * latFraction)) : Double.MAX_VALUE;
                    zoom = (float) Math.min(zoomX, zoomY);
                }
                return new CameraPosition(bounds.getCenter(), zoom, current.tilt, current.bearing);
            }
        });
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
