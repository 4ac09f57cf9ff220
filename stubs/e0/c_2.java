// Stand-in for the geolocator plugin's ErrorCodes enum (unboxed to ints from 1): code name and description.
package e0;

public final class c_2 {
    private static final String[] CODES = {"activityMissing", "errorWhileAcquiringPosition", "locationServicesDisabled",
            "permissionDefinitionsNotFound", "permissionDenied", "permissionRequestInProgress"};
    private static final String[] DESCRIPTIONS = {
            "Activity is missing.",
            "An unexpected error occurred while trying to acquire the device's position.",
            "Location services are disabled. To receive location updates the location services should be enabled.",
            "No location permissions are defined in the manifest.",
            "User denied permissions to access the device's location.",
            "A request for location permissions is already running."};

    public static String c(int code) {
        return CODES[code - 1];
    }

    public static String b(int code) {
        return DESCRIPTIONS[code - 1];
    }
}
