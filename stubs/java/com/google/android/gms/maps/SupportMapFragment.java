// Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Maps SDK,
// play-services-maps), written from this app's calls: newInstance(), the no-argument constructor
// (a static <fragment> in a layout) and getMapAsync. The view is a plain light grey placeholder
// with the word "Map". getMapAsync hands over this fragment's GoogleMap, posted on the main thread,
// once the fragment has its view.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap(this);
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(inflater.getContext());
        layout.setBackgroundColor(Color.rgb(0xE0, 0xE0, 0xE0));
        TextView label = new TextView(inflater.getContext());
        label.setText("Map");
        label.setTextColor(Color.rgb(0x42, 0x42, 0x42));
        layout.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        postPendingCallbacks();
    }

    /**
     * Called on the main thread. The callback runs later on the main thread; if the fragment has
     * no view yet, it waits for onViewCreated.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        // There is no thread check here, while the SDK throws IllegalStateException when
        // getMapAsync is called off the main thread.
        pendingCallbacks.add(callback);
        if (getView() != null) {
            postPendingCallbacks();
        }
    }

    private void postPendingCallbacks() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) {
                    return;
                }
                List<OnMapReadyCallback> callbacks = new ArrayList<>(pendingCallbacks);
                pendingCallbacks.clear();
                for (OnMapReadyCallback callback : callbacks) {
                    callback.onMapReady(map);
                }
            }
        });
    }
}
