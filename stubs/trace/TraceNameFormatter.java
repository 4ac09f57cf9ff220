// Stand-in for a library trace timer (R8-renamed): the elapsed time and the parent whose owner is asked to flush.
package trace;

public class TraceNameFormatter {
    public static class Parent {
        public final Object owner;

        public Parent(Object owner) {
            this.owner = owner;
        }
    }

    public long elapsedMs;
    public final Parent parent;

    public TraceNameFormatter(Parent parent) {
        this.parent = parent;
    }
}
