// Stand-in for firebase_core's pigeon void result: c() on success, b(error) on failure.
package h7;

public interface n_2 {
    void c();

    void b(Throwable error);
}
