// Stand-in for Firebase Messaging's intent-processing record (R8-renamed): the intent and the task its caller waits on.
package common;

import android.content.Intent;

import com.google.android.gms.tasks.TaskCompletionSource;

public class ServiceIntentHandler {
    public final Intent intent;
    public final TaskCompletionSource<Void> resultSource = new TaskCompletionSource<>();

    public ServiceIntentHandler(Intent intent) {
        this.intent = intent;
    }
}
