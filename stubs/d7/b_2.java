// Stand-in for Crashlytics' merged lambda (tag 22): writes the session's rollouts state.
package d7;

import java.util.List;

import l4.p_2;

public final class b_2 implements Runnable {
    public final p_2 owner;
    public final List list;

    public b_2(int tag, p_2 owner, List list) {
        this.owner = owner;
        this.list = list;
    }

    @Override
    public void run() {
        owner.writtenRollouts.add(list);
    }
}
