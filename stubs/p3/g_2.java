// Stand-in for Play services location's LocationSettingsResponse (its result a is a p3.h_2).
package p3;

public class g_2 extends O2.t_2 {
    public g_2(h_2 result) {
        this.a = result;
    }
}
