// Stand-in for a library work item (R8-renamed): something to perform.
package work;

public interface WorkItem {
    void perform();
}
