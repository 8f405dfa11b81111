// Stand-in for the browser's utility enumeration.
package netscape.util;

public interface Enumeration {
    boolean hasMoreElements();

    Object nextElement();
}
