// Stand-in for the browser's application framework: the root view of a FoundationPanel.
package netscape.application;

public class RootView {
    final FoundationPanel panel;

    RootView(FoundationPanel panel) {
        this.panel = panel;
    }

    public void setColor(Color color) {
        panel.setBackground(color.awtColor);
    }
}
