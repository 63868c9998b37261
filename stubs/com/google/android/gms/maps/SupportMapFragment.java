// Stand-in for Google Maps' SupportMapFragment (the real maps need Play services on a device):
// its view is a plain grey placeholder, and getMap() hands out its GoogleMap.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View placeholder = new View(getActivity());
        placeholder.setBackgroundColor(Color.LTGRAY);
        return placeholder;
    }

    public GoogleMap getMap() {
        return map;
    }
}
