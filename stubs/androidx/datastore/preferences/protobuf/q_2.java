// Stand-in for connectivity_plus's obfuscated Connectivity.getCapabilitiesList: connection types of a network.
package androidx.datastore.preferences.protobuf;

import android.net.NetworkCapabilities;

import java.util.ArrayList;
import java.util.List;

public class q_2 {
    public static List<String> d(NetworkCapabilities caps) {
        List<String> types = new ArrayList<>();
        if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            types.add("none");
            return types;
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
            types.add("wifi");
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) types.add("ethernet");
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) types.add("vpn");
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) types.add("mobile");
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) types.add("bluetooth");
        if (types.isEmpty() && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)) types.add("other");
        if (types.isEmpty()) types.add("none");
        return types;
    }
}
