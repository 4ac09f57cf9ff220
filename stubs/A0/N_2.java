// Stand-in for androidx.activity's merged lambda (tag 26): registers the back dispatcher's observer on the main thread.
package A0;

import androidx.activity.OnBackPressedDispatcher;

import belverix.BackDispatcherObserver;
import belverix.HostActivity;

public final class N_2 implements Runnable {
    public final Object host;
    public final Object dispatcher;

    /**
     * tag is ignored here; the merged lambda picks its body by tag.
     */
    public N_2(int tag, Object host, Object dispatcher) {
        this.host = host;
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        HostActivity activity = (HostActivity) host;
        activity.lifecycleRegistry.addObserver(new BackDispatcherObserver((OnBackPressedDispatcher) dispatcher, activity));
    }
}
