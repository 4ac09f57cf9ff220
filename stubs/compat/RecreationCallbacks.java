// Stand-in for androidx.core's ActivityRecreator.LifecycleCheckCallbacks: watches the activity being relaunched.
package compat;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class RecreationCallbacks implements Application.ActivityLifecycleCallbacks {
    public Activity activity;

    public RecreationCallbacks(Activity activity) {
        this.activity = activity;
    }

    /**
     * Every event except destruction is ignored, while ActivityRecreator's callbacks also track
     * start and pause to decide whether to stop the old activity.
     */
    @Override public void onActivityCreated(Activity a, Bundle savedInstanceState) { }
    @Override public void onActivityStarted(Activity a) { }
    @Override public void onActivityResumed(Activity a) { }
    @Override public void onActivityPaused(Activity a) { }
    @Override public void onActivityStopped(Activity a) { }
    @Override public void onActivitySaveInstanceState(Activity a, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity a) {
        if (a == activity) {
            activity = null;
        }
    }
}
