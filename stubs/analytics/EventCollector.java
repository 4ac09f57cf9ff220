// Stand-in for media3's DefaultAnalyticsCollector: stamps events with their flag and sends them to its
// listeners (media3's real ListenerSet).
package analytics;

import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.util.Clock;
import androidx.media3.common.util.ListenerSet;

import java.io.IOException;
import java.util.function.Consumer;

import media.LoadData;
import media.LoadInfo;
import media.PeriodId;

public class EventCollector {
    /** AnalyticsListener.EVENT_LOAD_ERROR. */
    public static final int EVENT_LOAD_ERROR = 1003;

    public final ListenerSet<Consumer<ListenerEvent>> listeners;

    public EventCollector(Looper looper) {
        // The empty flush callback means no onEvents batching, unlike media3's collector.
        listeners = new ListenerSet<>(looper, Clock.DEFAULT, (listener, flags) -> { });
    }

    public long currentEventTime() {
        return SystemClock.elapsedRealtime();
    }

    public void sendEvent(long eventTime, int eventFlag, ListenerEvent event) {
        event.eventFlag = eventFlag;
        listeners.sendEvent(eventFlag, event);
    }

    public void onLoadError(int windowIndex, PeriodId periodId, LoadInfo loadInfo, LoadData loadData, IOException error,
            boolean wasCanceled) {
        // All arguments are ignored; the event carries only its flag.
        sendEvent(currentEventTime(), EVENT_LOAD_ERROR, new ListenerEvent(EVENT_LOAD_ERROR));
    }
}
