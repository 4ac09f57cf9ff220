// Stand-in for Remote Config interop's RolloutAssignment: c rolloutId, a parameterKey, b parameterValue, e variantId, d templateVersion.
package d5;

public class e_2 {
    private final String rolloutId;
    private final String parameterKey;
    private final String parameterValue;
    private final String variantId;
    private final long templateVersion;

    /**
     * Accepts null strings, unlike the AutoValue-built real class, which throws
     * NullPointerException.
     */
    public e_2(String rolloutId, String parameterKey, String parameterValue, String variantId, long templateVersion) {
        this.rolloutId = rolloutId;
        this.parameterKey = parameterKey;
        this.parameterValue = parameterValue;
        this.variantId = variantId;
        this.templateVersion = templateVersion;
    }

    public String c() {
        return rolloutId;
    }

    public String a() {
        return parameterKey;
    }

    public String b() {
        return parameterValue;
    }

    public String e() {
        return variantId;
    }

    public long d() {
        return templateVersion;
    }
}
