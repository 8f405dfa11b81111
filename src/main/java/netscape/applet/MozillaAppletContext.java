/*
 * Each embed wraps the page data in an EmbeddedObject with its own frame and task and hands back a
 * tracker over it; removeBean reaches the frame through that tracker.
 */
package netscape.applet;

import java.net.URL;

import netscape.util.Hashtable;

/**
 * The start of the applet side: the host asks it to embed a bean in a native window of a page,
 * and to remove the bean again.
 */
public class MozillaAppletContext {
    // The task of the program that beans are embedded for; it owns each bean's task.
    EmbeddedTask programTask = new EmbeddedTask();

    public EmbeddedBeanTracker embedBean(int nativeWindow, String className, URL documentURL,
                                         Hashtable attributes, Hashtable parameters, int width, int height) {
        EmbeddedObject eo = new EmbeddedObject(className, documentURL, attributes, parameters, width, height);
        eo.frame = new EmbeddedAppletFrame(nativeWindow);
        // The frame keeps the native window handle and this context; the tests show removal clears
        // both.
        eo.frame.pData = nativeWindow;
        eo.frame.context = this;
        // A fresh task per bean gives each its own application, while all of them share
        // programTask as their owner.
        eo.task = new EmbeddedTask();
        eo.taskOwner = programTask;
        return new EmbeddedBeanTracker(eo);
    }

    public void removeBean(EmbeddedBeanTracker tracker) {
        EmbeddedAppletFrame frame = tracker.eop.frame;
        frame.destroy();
        frame.dispose();
    }
}
