// Stand-in for firebase-common's ComponentMonitor factory lambda (tag 24): runs the component's factory in a trace section named after it.
package media;

import android.os.Trace;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

public final class WrappedFactory implements ComponentFactory {
    public final String name;
    public final Component component;

    public WrappedFactory(int tag, String name, Component component) {
        this.name = name;
        this.component = component;
    }

    @Override
    public Object create(ComponentContainer container) {
        Trace.beginSection(name);
        try {
            return component.getFactory().create(container);
        } finally {
            Trace.endSection();
        }
    }
}
