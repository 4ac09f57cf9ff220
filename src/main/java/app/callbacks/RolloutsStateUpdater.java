/*
 * Copies a set of rollout assignments into l4.b_2 entries and hands them to the controller p_2
 * while holding the lock on its f object. The list goes further only when f.b returns true.
 * CallbackDispatcher's provider handler subscribes instances by adding them to the remote
 * configuration repository's subscriber set.
 */
package app.callbacks;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;

import l4.o_2;
import l4.p_2;

public final class RolloutsStateUpdater {
    public final p_2 rolloutController;

    public RolloutsStateUpdater(p_2 p_2Var) {
        this.rolloutController = p_2Var;
    }

    public final void updateRolloutState(d5.d_2 state) {
        p_2 controller = this.rolloutController;
        HashSet hashSet = state.a;
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(hashSet, 10));
        // Entries are built in HashSet iteration order, which is unspecified.
        Iterator it = hashSet.iterator();
        while (it.hasNext()) {
            d5.e_2 assignment = (d5.e_2) it.next();
            String id = assignment.c();
            String key = assignment.a();
            String value = assignment.b();
            String variant = assignment.e();
            long version = assignment.d();
            // Values longer than 256 characters are cut to their first 256; a 300-character value
            // keeps characters 0 to 255, and shorter values pass unchanged.
            if (value.length() > 256) {
                value = value.substring(0, 256);
            }
            arrayList.add(new l4.b_2(id, key, value, variant, version));
        }
        o_2 lock = controller.f;
        // The f.b call, the f.a read-back and the hand-off to controller.b.b all run while holding
        // f's monitor.
        synchronized (lock) {
            if (controller.f.b(arrayList)) {
                List list = controller.f.a();
                controller.b.b.a(new d7.b_2(22, controller, list));
            }
        }
        if (Log.isLoggable("FirebaseCrashlytics", 3)) {
            Log.d("FirebaseCrashlytics", "Updated Crashlytics Rollout State", null);
        }
    }
}
