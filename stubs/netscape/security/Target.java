// Stand-in for the browser's security target: a named privilege, registered under its name when made.
package netscape.security;

import java.util.Hashtable;

public class Target {
    static final Hashtable targets = new Hashtable(); // <String, Target>

    final String name;

    public Target(String name) {
        this.name = name;
        targets.put(name, this);
    }

    public static Target findTarget(String name) {
        return (Target) targets.get(name);
    }
}
