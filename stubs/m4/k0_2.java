// Stand-in for Crashlytics' AutoValue ProcessDetails builder: e holds one bit per primitive field set (pid, importance, isDefault).
package m4;

public final class k0_2 {
    public String a;
    public int b;
    public int c;
    public boolean d;
    public byte e;

    public E0_2.e_2.d_2.a_2.c_2 a() {
        if (a == null || e != 7) {
            throw new IllegalStateException("Missing required properties:" + (a == null ? " processName" : "")
                    + ((e & 1) == 0 ? " pid" : "") + ((e & 2) == 0 ? " importance" : "") + ((e & 4) == 0 ? " defaultProcess" : ""));
        }
        return new E0_2.e_2.d_2.a_2.c_2(a, b, c, d);
    }
}
