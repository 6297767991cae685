// Stand-in for Google Maps (play-services-maps, support-library era), which the registry serves only in androidx-built versions.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
