// Stand-in for the AMap SDK's SupportMapFragment: a support-v4 Fragment. The app's subclass
// inflates its own MapView, so nothing is added here.
package com.amap.api.maps;

import android.support.v4.app.Fragment;

public class SupportMapFragment extends Fragment {
}
