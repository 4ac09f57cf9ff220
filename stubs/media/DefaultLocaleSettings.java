// Stand-in for a media3 Util constant (R8-renamed): the device name, read before resolving the country.
package media;

import android.os.Build;

public class DefaultLocaleSettings {
    public static String deviceName = Build.DEVICE;
}
