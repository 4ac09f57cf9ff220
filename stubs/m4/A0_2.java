// Stand-in for Crashlytics' StaticSessionData: only passed through to the native component.
package m4;

public final class A0_2 {
}
