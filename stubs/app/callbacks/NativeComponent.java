// Stand-in for Crashlytics' NativeSessionFileProvider: the native session's files; no member is called here.
package app.callbacks;

public interface NativeComponent {
}
