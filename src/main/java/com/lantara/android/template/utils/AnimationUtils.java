/*
 * Moves a map marker in two animated phases: it first turns the marker toward the destination over
 * 1500 ms, then slides it there over 3000 ms. rotateAndTranslateMarker is the public entry point.
 * Its rotation animator's update listener starts the slide once the animated fraction reaches 1.
 * The rotation is interpolated by computeRotation, which turns the shorter way around the circle.
 */
package com.lantara.android.template.utils;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.location.Location;
import android.util.Property;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class AnimationUtils {

    /**
     * Interpolates latitude and longitude linearly in degrees; for example, fraction 0.5 from (10,
     * 20) to (12, 24) gives (11, 22).
     */
    private static void animateMarker(final Marker marker, LatLng latLng) {
        final TypeEvaluator<LatLng> typeEvaluator = new TypeEvaluator<LatLng>() {
            @Override
            public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
                return new LatLng((endValue.latitude - startValue.latitude) * fraction + startValue.latitude,
                        (endValue.longitude - startValue.longitude) * fraction + startValue.longitude);
            }
        };
        // Property.of binds to Marker's getPosition and setPosition, so each frame moves the
        // marker directly.
        ObjectAnimator markerAnimator = ObjectAnimator.ofObject(marker,
                Property.of(Marker.class, LatLng.class, "position"), typeEvaluator, latLng);
        markerAnimator.setDuration(3000);
        markerAnimator.start();
    }

    private static Location createLocationFromLatLng(LatLng latLng, float bearing) {
        // The empty provider string is only a label; these Locations are used only for bearingTo.
        Location location = new Location("");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        location.setBearing(bearing);
        return location;
    }

    public static void rotateAndTranslateMarker(final Marker marker, final LatLng newPosition, float bearing) {
        Location currLocation = createLocationFromLatLng(marker.getPosition(), marker.getRotation());
        Location newLocation = createLocationFromLatLng(newPosition, bearing);
        // Location.bearingTo derives the initial compass bearing from the two coordinates, and the
        // result may be negative.
        float finalRotation = currLocation.bearingTo(newLocation);
        rotateMarker(marker, finalRotation, new Callback() {
            @Override
            public void onMarkerRotated() {
                animateMarker(marker, newPosition);
            }
        });
    }

    private static void rotateMarker(final Marker marker, final float toRotation, final Callback callback) {
        final TypeEvaluator<Float> typeEvaluator = new TypeEvaluator<Float>() {
            @Override
            public Float evaluate(float fraction, Float startValue, Float endValue) {
                return computeRotation(fraction, startValue, endValue);
            }
        };
        ObjectAnimator markerAnimator = ObjectAnimator.ofObject(marker,
                Property.of(Marker.class, Float.class, "rotation"), typeEvaluator, toRotation);
        markerAnimator.setDuration(1500);
        markerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The slide is chained here, on the update that reaches fraction 1, so it begins
                // only after the turn completes.
                if (animation.getAnimatedFraction() >= 1) {
                    callback.onMarkerRotated();
                }
            }
        });
        markerAnimator.start();
    }

    public interface Callback {
        void onMarkerRotated();
    }

    // Interpolates along the shorter arc between two angles, result kept in [0, 360)
    private static float computeRotation(float fraction, float startValue, float endValue) {
        // Example: start 350, end 10 gives (10-350+360)%360 = 20, which is at most 180, so the
        // turn is +20 and fraction 0.5 yields 360, wrapped to 0. Start 10, end 350 gives 340,
        // which is over 180, so the turn is -20 and fraction 0.5 yields 0.
        float normalizeEndValue = (endValue - startValue + 360) % 360f;
        float direction = (normalizeEndValue > 180) ? -1 : 1;
        float rotation;
        if (direction > 0) {
            rotation = normalizeEndValue;
        } else {
            rotation = normalizeEndValue - 360;
        }
        float result = fraction * rotation + startValue;
        return (result + 360) % 360;
    }

}
