package netscape.applet;

/**
 * The owner of embedded beans.
 */
public class EmbeddedBeanOwner {
}
