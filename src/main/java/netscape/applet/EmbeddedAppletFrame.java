package netscape.applet;

class EmbeddedAppletFrame extends sun.awt.os2.WEmbeddedFrame {

    int pData;

    // holds a cross reference to the MozillaAppletContext to which
    // we belong
    MozillaAppletContext context;

    EmbeddedAppletFrame(int nativeData) {
        super(nativeData);
    }

    /**
     * Clears the native handle and the context cross reference; the frame itself is left as is.
     */
    void destroy() {
        this.pData = 0;
        this.context = null;
    }

    public synchronized void setTitle(String title) {
    }

    public String getTitle() {
        return null;
    }
}
