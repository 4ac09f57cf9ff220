// Stand-in for media3's SlidingPercentile: the weighted samples the bandwidth estimate is taken from.
package bandwidth;

import java.util.ArrayList;

public class SignalSampler {
    public final ArrayList<Object> samples = new ArrayList<>();
    public int sortOrder = -1;
    public int nextIndex;
    public int totalWeight;
}
