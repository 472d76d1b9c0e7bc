/*
 * Computes the point a given fraction of the way between two coordinates, where fraction 0 yields
 * the start and 1 the end. Two implementations share one method: LinearFixed blends latitude and
 * longitude as plain numbers, taking the shorter way around in longitude. Spherical moves along
 * the great circle through both points on a unit sphere.
 */
package com.lantara.android.template;

import com.google.android.gms.maps.model.LatLng;

public interface LatLngInterpolator {

    LatLng interpolate(float fraction, LatLng a, LatLng b);

    class LinearFixed implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            double lat = (b.latitude - a.latitude) * fraction + a.latitude;
            double lngDelta = b.longitude - a.longitude;
            // Take the shortest path across the 180th meridian.
            if (Math.abs(lngDelta) > 180) {
                // For example, from 170 to -170 the delta -340 becomes 20, so halfway gives 180,
                // which LatLng wraps to -180.
                lngDelta -= Math.signum(lngDelta) * 360;
            }
            double lng = lngDelta * fraction + a.longitude;
            return new LatLng(lat, lng);
        }
    }

    class Spherical implements LatLngInterpolator {

        private double computeAngleBetween(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude) {
            // Haversine formula: the central angle in radians between two points given in radians.
            return Math.asin(Math.sqrt(Math.pow(Math.sin((fromLatitude - toLatitude) / 2), 2)+
                    Math.cos(fromLatitude) * Math.cos(toLatitude) * Math.pow(Math.sin((fromLongitude - toLongitude) / 2), 2))) * 2;
        }

        @Override
        public LatLng interpolate(float fraction, LatLng from, LatLng to) {
            double fromLatitude = Math.toRadians(from.latitude);
            double fromLongitude = Math.toRadians(from.longitude);
            double toLatitude = Math.toRadians(to.latitude);
            double toLongitude = Math.toRadians(to.longitude);
            double cosFromLatitude = Math.cos(fromLatitude);
            double cosToLatitude = Math.cos(toLatitude);
            double angle = computeAngleBetween(fromLatitude, fromLongitude, toLatitude, toLongitude);
            double sinAngle = Math.sin(angle);
            // When the points coincide or are opposite each other, sinAngle is near zero and the
            // weights below would divide by it, so the start point is returned.
            if (sinAngle < 1E-6) {
                return from;
            }
            // Spherical linear interpolation weights; at fraction 0 a is 1 and b is 0, giving the
            // start point.
            double a = Math.sin((1 - fraction) * angle) / sinAngle;
            double b = Math.sin(fraction * angle) / sinAngle;
            // Both points become unit vectors, are blended by the weights, and the result is
            // turned back into latitude and longitude with atan2.
            double x = a * cosFromLatitude * Math.cos(fromLongitude) + b * cosToLatitude * Math.cos(toLongitude);
            double y = a * cosFromLatitude * Math.sin(fromLongitude) + b * cosToLatitude * Math.sin(toLongitude);
            double z = a * Math.sin(fromLatitude) + b * Math.sin(toLatitude);
            double latitude = Math.atan2(z, Math.sqrt(x * x + y * y));
            double longitude = Math.atan2(y, x);
            return new LatLng(Math.toDegrees(latitude), Math.toDegrees(longitude));
        }
    }
}
