/*
 * Exposes one EmbeddedObject's class name, URLs, attributes, parameters, size and frame to
 * embedded code, and lets that code store and read back its own object. Every accessor reads the
 * wrapped object's fields on each call. rootView builds a light-gray FoundationPanel in the frame
 * on first use and reuses it afterwards.
 */
package netscape.applet;

import java.awt.Frame;

import netscape.application.Application;
import netscape.application.Color;
import netscape.application.FoundationPanel;
import netscape.application.RootView;

public class EmbeddedBeanTracker {

	public String className() { return eop.className; }
	public java.net.URL documentURL() { return eop.documentURL(); }
	public java.net.URL codebaseURL() { return eop.codebaseURL(); }

	/**
	 * The name is lowercased before lookup, and a null name throws NullPointerException.
	 */
	public String attribute(String n) {
		return (String) eop.attributes().get(n.toLowerCase());
	}
	public String parameter(String n) {
		return (String) eop.parameters().get(n.toLowerCase());
	}
	public netscape.util.Enumeration parameterKeys() { return eop.parameters().keys(); }
	public netscape.util.Enumeration parameterValues() { return eop.parameters().elements(); }

	public Application application() { return eop.task.application(); }
	/**
	 * The origin is always 0,0, so the rectangle gives only the object's size.
	 */
	public netscape.application.Rect bounds() { return new netscape.application.Rect(0, 0, eop.width, eop.height); }
	public void setActualObject(Object o) { eop.actualObject = o; }
	public Object getActualObject() { return eop.actualObject; }

	public Frame frame() { return eop.frame; }
	/**
	 * Synchronized so that two concurrent first calls cannot each build and add a panel.
	 */
	public synchronized RootView rootView() {
		if (eop.frame == null)
		    return null;
		if (eop.panel != null)
		    return eop.panel.rootView();
		eop.panel = new FoundationPanel();
		eop.panel.rootView().setColor(Color.lightGray);
		eop.panel.resize(eop.width, eop.height);
		// Validating after the add lays out the new panel inside the frame.
		eop.frame.add(eop.panel);
		eop.frame.validate();
		return eop.panel.rootView();
	}

	public EmbeddedBeanOwner systemDefaultBeanOwner() { return EmbeddedObject.defaultBeanOwner; }
	public EmbeddedBeanOwner programDefaultBeanOwner() { return eop.taskOwner.beanOwner; }

	EmbeddedObject eop;
	EmbeddedBeanTracker(EmbeddedObject actual) {
		eop = actual;
	}

}
