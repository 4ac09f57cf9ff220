// Stand-in for a library reference count (R8-renamed).
package frame;

public class RefCounter {
    public int count;

    public RefCounter(int count) {
        this.count = count;
    }
}
