// Stand-in for a library holder of a toast to show later (R8-renamed).
package core;

import android.widget.Toast;

public class ToastHolder {
    public final Toast toast;

    public ToastHolder(Toast toast) {
        this.toast = toast;
    }
}
