/*
 * Firebase registrar processor that returns a new list of the registrar's components in their
 * original order. Each named component is replaced by a copy whose factory is a WrappedFactory
 * holding the name and the original component. Components without a name are added unchanged.
 */
package app.dalretor;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;

import java.util.ArrayList;
import java.util.List;

import media.WrappedFactory;

/** Rebuilds every named component with its factory wrapped. */
public class ComponentProcessor implements ComponentRegistrarProcessor {
    @Override
    public final List processRegistrar(ComponentRegistrar componentRegistrar) {
        ArrayList arrayList = new ArrayList();
        for (Component component : componentRegistrar.getComponents()) {
            String str = component.getName();
            if (str != null) {
                component = component.withFactory(new WrappedFactory(24, str, component));
            }
            arrayList.add(component);
        }
        return arrayList;
    }
}
