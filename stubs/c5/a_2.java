// Stand-in for Remote Config's FirebaseRemoteConfigInterop: the type Crashlytics receives; it is cast to the component.
package c5;

public interface a_2 {
}
