// Stand-in for Remote Config interop's RolloutsState: the set of rollout assignments (d5.e_2).
package d5;

import java.util.HashSet;

public final class d_2 {
    public final HashSet a;

    public d_2(HashSet assignments) {
        this.a = assignments;
    }
}
