// Stand-in for Remote Config's RolloutsStateSubscriptionsHandler: active-config cache, executor, subscribers.
package J4;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;

public final class B_2 {
    public final a5.c_2 C;
    public final Executor E;
    public final Set F = new CopyOnWriteArraySet();

    public B_2(a5.c_2 activatedConfigs, Executor executor) {
        this.C = activatedConfigs;
        this.E = executor;
    }
}
