// Stand-in for a library job queue (R8-renamed): jobs run head first while nothing blocks them.
package scheduler;

import java.util.ArrayList;

import jobs.QueuedJob;

public class DeferredRunner {
    public final ArrayList<QueuedJob> queue = new ArrayList<>();
    public Object blocker;
}
