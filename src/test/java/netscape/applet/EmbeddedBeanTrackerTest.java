package netscape.applet;

import static org.junit.Assert.*;

import java.net.URL;

import org.junit.Test;

import netscape.application.FoundationPanel;
import netscape.application.Rect;
import netscape.application.RootView;
import netscape.util.Hashtable;

public class EmbeddedBeanTrackerTest {
    MozillaAppletContext context = new MozillaAppletContext();

    EmbeddedBeanTracker embed(String codebase) throws Exception {
        Hashtable attributes = new Hashtable();
        attributes.put("name", "clock");
        if (codebase != null)
            attributes.put("codebase", codebase);
        Hashtable parameters = new Hashtable();
        parameters.put("speed", "3");
        return context.embedBean(7, "clock.ClockBean", new URL("http://host/pages/index.html"), attributes, parameters, 200, 100);
    }

    @Test
    public void theTrackerAnswersForTheEmbeddedBean() throws Exception {
        EmbeddedBeanTracker tracker = embed("classes/");
        assertEquals("clock.ClockBean", tracker.className());
        assertEquals(new URL("http://host/pages/index.html"), tracker.documentURL());
        assertEquals(new URL("http://host/pages/classes/"), tracker.codebaseURL());
        assertEquals(new URL("http://host/pages/"), embed(null).codebaseURL());
        // Attribute and parameter names match regardless of case; width was passed as a size, not
        // as an attribute, so it reads null.
        assertEquals("clock", tracker.attribute("Name"));
        assertEquals("3", tracker.parameter("SPEED"));
        assertNull(tracker.attribute("width"));
        assertNull(tracker.parameter("color"));
        assertEquals("speed", tracker.parameterKeys().nextElement());
        assertEquals("3", tracker.parameterValues().nextElement());
        Rect bounds = tracker.bounds();
        // The bounds start at the origin and have the embedded width and height.
        assertArrayEquals(new int[] {0, 0, 200, 100}, new int[] {bounds.x, bounds.y, bounds.width, bounds.height});
        EmbeddedAppletFrame frame = (EmbeddedAppletFrame) tracker.frame();
        assertEquals(7, frame.pData);
        assertSame(context, frame.context);
        // The actual object is whatever was last set.
        tracker.setActualObject("bean");
        assertEquals("bean", tracker.getActualObject());
    }

    @Test
    public void theRootViewIsOneLightGrayPanelOfTheBeansSize() throws Exception {
        EmbeddedBeanTracker tracker = embed(null);
        RootView view = tracker.rootView();
        // A second rootView call gives the same view and adds no second panel.
        assertSame(view, tracker.rootView());
        assertEquals(1, tracker.frame().getComponentCount());
        FoundationPanel panel = (FoundationPanel) tracker.frame().getComponent(0);
        assertSame(view, panel.rootView());
        assertEquals(java.awt.Color.lightGray, panel.getBackground());
        assertEquals(new java.awt.Dimension(200, 100), panel.getSize());
    }

    @Test
    public void ownersAndApplication() throws Exception {
        EmbeddedBeanTracker a = embed(null);
        EmbeddedBeanTracker b = embed(null);
        // systemDefaultBeanOwner is one for all beans, programDefaultBeanOwner is one per context
        // and differs from it, and each bean has its own application.
        assertNotNull(a.systemDefaultBeanOwner());
        assertSame(a.systemDefaultBeanOwner(), b.systemDefaultBeanOwner());
        assertSame(a.programDefaultBeanOwner(), b.programDefaultBeanOwner());
        assertNotSame(a.systemDefaultBeanOwner(), a.programDefaultBeanOwner());
        assertNotNull(a.application());
        assertNotSame(a.application(), b.application());
    }

    @Test
    public void removeDestroysAndDisposesTheFrame() throws Exception {
        EmbeddedBeanTracker tracker = embed(null);
        tracker.rootView();
        // addNotify makes the frame displayable, so the check below shows that dispose undid it.
        tracker.frame().addNotify();
        context.removeBean(tracker);
        EmbeddedAppletFrame frame = (EmbeddedAppletFrame) tracker.frame();
        // Removal clears the native handle and the context, and the disposed frame ignores
        // setTitle.
        assertEquals(0, frame.pData);
        assertNull(frame.context);
        assertFalse(frame.isDisplayable());
        frame.setTitle("title");
        assertNull(frame.getTitle());
    }
}
