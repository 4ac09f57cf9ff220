// Stand-in for Remote Config's ConfigCacheClient of activated configs: holds the active config's rollouts.
package a5;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class c_2 {
    public volatile d5.d_2 active;

    public Task b() {
        // Completes at once, with no storage read.
        return Tasks.forResult(active);
    }
}
