// Stand-in for media3's NetworkTypeObserver listener record: a weakly held bandwidth-meter listener and the observer
// that reports the current network type (media3 C.NETWORK_TYPE_* codes).
package media;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import bandwidth.LocationListenerHolder;

import java.lang.ref.WeakReference;

public class CountryWatcher {
    public static class Observer {
        public final Context context;

        public Observer(Context context) {
            this.context = context;
        }

        /** 1 offline, 2 wifi, 6 cellular (generation unknown), 7 ethernet, 8 other. */
        public int getNetworkType() {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (caps == null) return 1;
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return 2;
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return 7;
            // Every cellular link gives 6 in this stub, where media3 asks the TelephonyManager for
            // the mobile subtype and reports a 2G, 3G, 4G or 5G type instead.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return 6;
            return 8;
        }
    }

    public final WeakReference<LocationListenerHolder> listenerRef;
    public final Observer observer;

    public CountryWatcher(LocationListenerHolder listener, Observer observer) {
        this.listenerRef = new WeakReference<>(listener);
        this.observer = observer;
    }
}
