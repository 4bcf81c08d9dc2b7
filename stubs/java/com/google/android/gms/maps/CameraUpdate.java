// Stand-in for Google Maps' CameraUpdate: a change of camera, applied by GoogleMap.moveCamera or
// animateCamera to the camera it keeps.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    CameraUpdate() {
    }

    abstract CameraPosition apply(CameraPosition current);
}
