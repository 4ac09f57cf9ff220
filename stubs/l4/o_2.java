// Stand-in for Crashlytics' RolloutAssignmentList: at most 128 assignments; b replaces them and says whether they changed.
package l4;

import java.util.ArrayList;
import java.util.List;

public final class o_2 {
    private static final int MAX_ENTRIES = 128;
    private final List<Object> assignments = new ArrayList<>();

    public synchronized boolean b(List list) {
        List<Object> next = new ArrayList<>(list.size() > MAX_ENTRIES ? list.subList(0, MAX_ENTRIES) : list);
        if (next.equals(assignments)) {
            return false;
        }
        assignments.clear();
        assignments.addAll(next);
        return true;
    }

    public synchronized List a() {
        return new ArrayList<>(assignments);
    }
}
