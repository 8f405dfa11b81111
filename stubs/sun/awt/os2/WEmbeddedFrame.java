// Stand-in for the browser's embedded frame: a plain AWT frame; the native window it would sit in
// is not here.
package sun.awt.os2;

public class WEmbeddedFrame extends java.awt.Frame {
    public WEmbeddedFrame(int nativeWindow) {
    }
}
