// Stand-in for Play services location's LocationSettingsStates: B = GPS usable, C = network location usable.
package p3;

public final class i_2 {
    public final boolean B;
    public final boolean C;

    public i_2(boolean gpsUsable, boolean networkLocationUsable) {
        this.B = gpsUsable;
        this.C = networkLocationUsable;
    }
}
