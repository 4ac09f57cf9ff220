// Stand-in for a library repeating task (R8-renamed): fire() runs its action once per firing.
package scheduling;

public class RepeatingTask {
    public final Runnable action;

    public RepeatingTask(Runnable action) {
        this.action = action;
    }

    public void fire() {
        action.run();
    }
}
