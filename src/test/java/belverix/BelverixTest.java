/*
 * Tests HostActivity's back navigation and lifecycle wiring under Robolectric. Host serves as the
 * activity under test and as its own OnBackInvokedDispatcher, so window back registrations land in
 * a list the tests can read. The tests cover converting BackEventCompat to a platform BackEvent,
 * and routing back presses through OnBackPressedDispatcher with finishing as the fallback. They
 * also cover reporting fully drawn after a frame, and lifecycle observers that cancel input, clear
 * view models and toggle a flag on B1.e_2.
 */
package belverix;

import static org.junit.Assert.*;

import android.os.Looper;
import android.view.View;
import android.window.BackEvent;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.FullyDrawnReporter;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModel;
import androidx.navigationevent.DirectNavigationEventInput;
import androidx.navigationevent.NavigationEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BelverixTest {
    /** The platform's side: records the back callbacks registered with the window and the menu refreshes. */
    public static class Host extends HostActivity implements OnBackInvokedDispatcher {
        /**
         * Priority is ignored; callbacks are kept in registration order, so index 0 is the first
         * one registered.
         */
        final List<OnBackInvokedCallback> backCallbacks = new ArrayList<>();
        /**
         * Counts invalidateOptionsMenu calls instead of rebuilding a menu.
         */
        int menuRefreshes;

        @Override
        public OnBackInvokedDispatcher getOnBackInvokedDispatcher() { return this; }

        public void registerOnBackInvokedCallback(int priority, OnBackInvokedCallback callback) { backCallbacks.add(callback); }

        public void unregisterOnBackInvokedCallback(OnBackInvokedCallback callback) { backCallbacks.remove(callback); }

        @Override
        public void invalidateOptionsMenu() { menuRefreshes++; }
    }

    @Test
    public void backEventCompatBecomesThePlatformEvent() {
        // The timestamp 99 is carried along but only edge, progress and touch coordinates are
        // checked.
        BackEvent event = new BackEventCompat(new NavigationEvent(NavigationEvent.EDGE_RIGHT, 0.5f, 10f, 20f, 99L)).toPlatformEvent();
        assertEquals(BackEvent.EDGE_RIGHT, event.getSwipeEdge());
        assertEquals(0.5f, event.getProgress(), 0f);
        assertEquals(10f, event.getTouchX(), 0f);
        assertEquals(20f, event.getTouchY(), 0f);
    }

    @Test
    public void backDispatcherRegistersWithTheWindowAndFallsBackToTheActivity() {
        Host host = Robolectric.buildActivity(Host.class).create().get();
        OnBackPressedDispatcher dispatcher = host.getOnBackPressedDispatcher();
        boolean[] handled = {false};
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            public void handleOnBackPressed() { handled[0] = true; }
        };
        dispatcher.addCallback(callback);
        // Adding a callback is expected to have registered a window callback, and invoking it must
        // reach handleOnBackPressed.
        host.backCallbacks.get(0).onBackInvoked();
        assertTrue(handled[0]);

        callback.remove();
        // With no enabled callback left, completing a back through the input from
        // BackInvokeSupplier tag 2 must fall back to finishing the activity.
        DirectNavigationEventInput input = (DirectNavigationEventInput) new BackInvokeSupplier(host, 2).invoke();
        input.backCompleted();
        assertTrue(host.isFinishing());
        // BelveRixRunnable tag 0 is expected to refresh the options menu exactly once.
        new BelveRixRunnable(host, 0).run();
        assertEquals(1, host.menuRefreshes);
    }

    @Test
    public void fullyDrawnIsReportedOnTheNextFrame() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        FullyDrawnReporter reporter = (FullyDrawnReporter) new BackInvokeSupplier(host, 1).invoke();
        reporter.addReporter();
        reporter.removeReporter();
        // The report waits for a frame, so just after the last reporter is removed it has not
        // happened yet.
        assertFalse(reporter.isFullyDrawnReported());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(reporter.isFullyDrawnReported());
        // Once the frame runs, the pending runnable slot is expected to be cleared.
        assertNull(host.pendingRunnable.pendingRunnable);
    }

    @Test
    public void lifecycleObserversStopInputDestroyStateAndGateSaving() {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        Host host = controller.get();
        boolean[] seen = {false, false};
        host.setContentView(new View(host) {
            @Override
            public void onCancelPendingInputEvents() { seen[0] = true; super.onCancelPendingInputEvents(); }
        });
        host.getStore().put("vm", new ViewModel() {
            @Override
            protected void onCleared() { seen[1] = true; }
        });
        B1.e_2 registry = new B1.e_2();
        host.lifecycleRegistry.addObserver(new BackLifecycleObserver(registry, 2));
        // Added while the activity is already resumed, the observer sets registry.f at once.
        assertTrue(registry.f);
        controller.pause().stop();
        // Stopping clears the flag and cancels pending input on the content view; destroying then
        // clears the ViewModelStore and the context holder.
        assertTrue(seen[0] && !registry.f);
        controller.destroy();
        assertTrue(seen[1]);
        assertNull(host.dispatcherHolder.peekAvailableContext());
        assertEquals(Lifecycle.State.DESTROYED, host.getLifecycle().getCurrentState());
    }
}
