// Stand-in for Play services' Response: wraps the API result in a.
package O2;

public class t_2 {
    public Object a;
}
