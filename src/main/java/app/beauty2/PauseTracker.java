package app.beauty2;

/**
 * Detects pauses from gaps between events and adds up the time spent paused.
 */
public final class PauseTracker {
  public boolean enabled;
  private static final long STALE_THRESHOLD_MS = 3_000L;
  private static final long PAUSE_GAP_THRESHOLD_MS = 2_000L; // a gap above this starts a pause
  private static final long RESUME_FLOOR_MS = 1_500L;        // a gap below this ends a pause
  public long lastEventTime;
  public long lastTime;
  public boolean paused;
  public long pausedAt;
  public long totalOffset;
  public long lastStart = -1;
  public long lastMark = -1;
  public int pauseCount;
  public boolean started;

  /**
   * Closes an open pause by adding now - pausedAt to totalOffset. It does nothing when not paused.
   * Callers in this class hold the lock.
   */
  public void accumulateOffset(long now) {
    if (!paused) return;
    long dur = now - pausedAt;
    totalOffset += dur;
    paused = false;
  }

  /**
   * @return {@code true} while a pause is in progress
   */
  public boolean detectPause(long now, boolean active) {
    synchronized (this) {
      // Inactive, no mark yet, or a mark 3 s or older closes any open pause and reports not
      // paused.
      if (active && lastMark >= 0 && now - lastMark < STALE_THRESHOLD_MS) {
        // Gap checks run only when enabled and no event has arrived for at least 3 s.
        if (enabled && now - lastEventTime >= STALE_THRESHOLD_MS) {
          long gap = now - lastTime;
          boolean wasPaused = paused;
          // Hysteresis: a gap over 2000 ms starts a pause and one under 1500 ms ends it, while
          // gaps in between keep the state. A pause from 10000 to 14000 adds 4000.
          if (!wasPaused && gap > PAUSE_GAP_THRESHOLD_MS) {
            paused = true;
            pausedAt = now;
            pauseCount++;
          } else if (wasPaused && gap < RESUME_FLOOR_MS) {
            accumulateOffset(now);
          }
        }
        return paused;
      } else {
        accumulateOffset(now);
        return false;
      }
    }
  }

  /**
   * Closes any open pause before moving both timestamps to now.
   */
  public void markTime(long now) { synchronized (this) { accumulateOffset(now); lastEventTime = now; lastTime = now; } }
}
