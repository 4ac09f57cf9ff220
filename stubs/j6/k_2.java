// Stand-in for a plugin's value callback reached through CallbackDispatcher tag 6.
package j6;

public interface k_2 {
    void a(Object value);
}
