// Stand-in for media3 exoplayer's MediaLoadData: only its data type is read.
package A0;

public final class C_2 {
    public final int B;

    public C_2(int dataType) {
        this.B = dataType;
    }
}
