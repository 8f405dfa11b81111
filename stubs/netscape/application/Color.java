// Stand-in for the browser's application framework: a color carrying its AWT color.
package netscape.application;

public class Color {
    public static final Color lightGray = new Color(java.awt.Color.lightGray);

    final java.awt.Color awtColor;

    public Color(java.awt.Color awtColor) {
        this.awtColor = awtColor;
    }
}
