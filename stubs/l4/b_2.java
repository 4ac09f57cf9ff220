// Stand-in for Crashlytics' RolloutAssignment record: a value compared by all five fields.
package l4;

import java.util.Objects;

public final class b_2 {
    public final String rolloutId;
    public final String parameterKey;
    public final String parameterValue;
    public final String variantId;
    public final long templateVersion;

    /**
     * No field is checked for null here, unlike the AutoValue record, which throws on a null
     * string.
     */
    public b_2(String rolloutId, String parameterKey, String parameterValue, String variantId, long templateVersion) {
        this.rolloutId = rolloutId;
        this.parameterKey = parameterKey;
        this.parameterValue = parameterValue;
        this.variantId = variantId;
        this.templateVersion = templateVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof b_2)) {
            return false;
        }
        b_2 other = (b_2) o;
        return rolloutId.equals(other.rolloutId) && parameterKey.equals(other.parameterKey)
                && parameterValue.equals(other.parameterValue) && variantId.equals(other.variantId)
                && templateVersion == other.templateVersion;
    }

    @Override
    public int hashCode() {
        return Objects.hash(rolloutId, parameterKey, parameterValue, variantId, templateVersion);
    }
}
