package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the Google Maps fragment: Google Maps needs Google Play services on the device, which
 * can't run here. It draws no map; it hands its map to the callback and shows, as plain text, the
 * markers and the camera that the app gives that map.
 */
public class MapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap(this);
    private TextView view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = new TextView(inflater.getContext());
        show();
        return view;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    void show() {
        if (view != null) {
            view.setText(map.describe());
        }
    }
}
