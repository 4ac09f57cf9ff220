package app.callbacks;

// Used when no native component is available.
public final class NoOpNativeSession implements NativeComponent {
}
