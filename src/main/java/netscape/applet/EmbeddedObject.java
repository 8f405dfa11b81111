/*
 * Holds one embedded bean's page data as given to MozillaAppletContext.embedBean, which then sets
 * its frame and tasks; panel and actualObject are filled in later.
 */
package netscape.applet;

import java.net.MalformedURLException;
import java.net.URL;

import netscape.application.FoundationPanel;
import netscape.util.Hashtable;

/**
 * A bean embedded in a page: what the host gave of it, and what it was given since.
 */
class EmbeddedObject {
    /**
     * Static, so every embedded bean shares this one default owner.
     */
    static EmbeddedBeanOwner defaultBeanOwner = new EmbeddedBeanOwner();

    String className;
    URL documentURL;
    Hashtable attributes;
    Hashtable parameters;
    int width;
    int height;
    EmbeddedAppletFrame frame;
    FoundationPanel panel;
    Object actualObject;
    EmbeddedTask task;
    EmbeddedTask taskOwner;

    EmbeddedObject(String className, URL documentURL, Hashtable attributes, Hashtable parameters, int width, int height) {
        this.className = className;
        this.documentURL = documentURL;
        this.attributes = attributes;
        this.parameters = parameters;
        this.width = width;
        this.height = height;
    }

    URL documentURL() {
        return documentURL;
    }

    /**
     * The codebase attribute resolved against the document URL, else the document's folder.
     */
    URL codebaseURL() {
        String codebase = (String) attributes.get("codebase");
        try {
            return new URL(documentURL, (codebase != null) ? codebase : ".");
        } catch (MalformedURLException e) {
            // A codebase that makes no URL gives null rather than an exception.
            return null;
        }
    }

    Hashtable attributes() {
        return attributes;
    }

    Hashtable parameters() {
        return parameters;
    }
}
