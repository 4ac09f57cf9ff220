// Stand-in for a plugin's value callback reached through CallbackDispatcher's default success tag.
package s6;

public interface c_2 {
    void a(Object value);
}
