// Stand-in for androidx.fragment's FragmentViewLifecycleOwner: a lifecycle and saved-state owner whose saved-state
// registry is restored from the fragment's bundle.
package fragment;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.savedstate.SavedStateRegistry;
import androidx.savedstate.SavedStateRegistryController;
import androidx.savedstate.SavedStateRegistryOwner;

public class StateHolder implements SavedStateRegistryOwner {
    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    public final SavedStateRegistryController savedStateController = SavedStateRegistryController.create(this);

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    public SavedStateRegistry getSavedStateRegistry() {
        return savedStateController.getSavedStateRegistry();
    }
}
