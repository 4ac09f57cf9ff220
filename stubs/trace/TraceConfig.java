// Stand-in for emoji2's trace level setting (R8-renamed); read but not acted on.
package trace;

public class TraceConfig {
    public static int level;
}
