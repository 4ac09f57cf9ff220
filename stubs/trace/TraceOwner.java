// Stand-in for a library trace owner (R8-renamed): whether a flush was requested.
package trace;

public class TraceOwner {
    public boolean flushRequested;
}
