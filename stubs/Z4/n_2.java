// Stand-in for Remote Config's RemoteConfigComponent: one config per namespace, each with its rollouts subscriptions.
package Z4;

import J4.B_2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

public final class n_2 implements c5.a_2 {
    private final Map<String, RemoteConfig> configs = new ConcurrentHashMap<>();
    private final Executor executor;

    public n_2(Executor executor) {
        this.executor = executor;
    }

    public RemoteConfig b(String namespace) {
        // New namespaces start with an empty cache; Remote Config loads stored configs.
        return configs.computeIfAbsent(namespace, ns -> new RemoteConfig(new B_2(new a5.c_2(), executor)));
    }

    public static final class RemoteConfig {
        public final B_2 i;

        RemoteConfig(B_2 subscriptions) {
            this.i = subscriptions;
        }
    }
}
