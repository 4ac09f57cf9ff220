// Stand-in for Play services location's LocationSettingsResult: carries the settings states.
package p3;

public final class h_2 {
    public final i_2 C;

    public h_2(i_2 states) {
        this.C = states;
    }
}
