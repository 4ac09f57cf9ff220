// Stand-in for firebase_core's pigeon result: success(value), or b(error) on failure.
package h7;

public interface m_2 {
    void success(Object value);

    void b(Throwable error);
}
