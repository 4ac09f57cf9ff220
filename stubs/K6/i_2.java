// Stand-in for the geolocator plugin's position callback: a location, or an error code (e0.c_2).
package K6;

import android.location.Location;

public interface i_2 {
    void a(Location location);

    void onError(int code);
}
