/*
 * Checks that ComponentProcessor.processRegistrar keeps the registrar's order and returns an
 * unnamed component as the same instance. A named component comes back rebuilt with the same name
 * and interfaces, and its factory runs inside a Trace section labelled with that name, which has
 * ended again once create returns.
 */
package app.dalretor;

import static org.junit.Assert.*;

import com.google.firebase.components.Component;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrace;

@RunWith(RobolectricTestRunner.class)
public class ComponentProcessorTest {
    @Test
    public void namedFactoriesRunInATraceSectionAndOrderIsKept() {
        Component<String> named = Component.builder(String.class).name("fire-named").factory(c -> "made").build();
        Component<Integer> unnamed = Component.builder(Integer.class).factory(c -> 7).build();
        List<Component<?>> out = new ComponentProcessor().processRegistrar(() -> Arrays.asList(named, unnamed));
        assertSame(unnamed, out.get(1));
        assertEquals("fire-named", out.get(0).getName());
        assertEquals(named.getProvidedInterfaces(), out.get(0).getProvidedInterfaces());
        assertEquals("made", out.get(0).getFactory().create(null));
        assertTrue(ShadowTrace.getPreviousSections().contains("fire-named"));
        assertTrue(ShadowTrace.getCurrentSections().isEmpty());
    }
}
