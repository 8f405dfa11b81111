// Stand-in for the browser's application framework: an AWT panel holding one RootView.
package netscape.application;

public class FoundationPanel extends java.awt.Panel {
    final RootView rootView = new RootView(this);

    public RootView rootView() {
        return rootView;
    }
}
