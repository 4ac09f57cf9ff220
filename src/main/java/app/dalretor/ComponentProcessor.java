package app.dalretor;

import com.google.firebase.components.ComponentRegistrar;

import core.ComponentSpec;
import core.RegistrarProcessor;

import java.util.ArrayList;
import java.util.List;

import media.WrappedFactory;

/** Rebuilds every named component with its factory wrapped. */
public class ComponentProcessor implements RegistrarProcessor {
    @Override
    public final List processComponents(ComponentRegistrar componentRegistrar) {
        ArrayList arrayList = new ArrayList();
        // Unnamed components pass through unchanged. Named ones are rebuilt with every field kept
        // except the factory, which is wrapped. Input order is preserved.
        for (ComponentSpec component : (List<ComponentSpec>) componentRegistrar.getComponents()) {
            String str = component.name;
            if (str != null) {
                component = new ComponentSpec(str, component.providedInterfaces, component.dependencies, component.instantiation, component.type, new WrappedFactory(24, str, component), component.publishedEvents);
            }
            arrayList.add(component);
        }
        return arrayList;
    }
}
