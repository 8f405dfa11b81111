// Stand-in for the browser's utility hash table, handing on to java.util.Hashtable.
package netscape.util;

public class Hashtable {
    final java.util.Hashtable table = new java.util.Hashtable();

    public Object put(Object key, Object value) {
        return table.put(key, value);
    }

    public Object get(Object key) {
        return table.get(key);
    }

    public Enumeration keys() {
        return enumeration(table.keys());
    }

    public Enumeration elements() {
        return enumeration(table.elements());
    }

    static Enumeration enumeration(final java.util.Enumeration e) {
        return new Enumeration() {
            public boolean hasMoreElements() {
                return e.hasMoreElements();
            }

            public Object nextElement() {
                return e.nextElement();
            }
        };
    }
}
