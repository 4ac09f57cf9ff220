// Stand-in for a library scheduled task (R8-renamed): fire() runs its action.
package scheduling;

public class ScheduledTask {
    public final Runnable action;

    public ScheduledTask(Runnable action) {
        this.action = action;
    }

    public void fire() {
        action.run();
    }
}
