// Stand-in for androidx.fragment's Fragment as its view-lifecycle restore reads it: the view owner and saved bundle.
package fragment;

import android.os.Bundle;

public class FragmentStateHolder {
    public final StateHolder state;
    public Bundle savedState;

    public FragmentStateHolder(StateHolder state, Bundle savedState) {
        this.state = state;
        this.savedState = savedState;
    }
}
