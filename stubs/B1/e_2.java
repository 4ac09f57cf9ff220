// Stand-in for androidx.savedstate's SavedStateRegistry: f is its private "saving state allowed" flag.
package B1;

public final class e_2 {
    public boolean f;
}
