// Stand-in for the browser's privilege manager: privileges are enabled for the calling thread.
package netscape.security;

import java.util.HashSet;

public class PrivilegeManager {
    static final PrivilegeManager manager = new PrivilegeManager();

    final ThreadLocal enabled = ThreadLocal.withInitial(HashSet::new); // <Set<Target>>

    public static PrivilegeManager getPrivilegeManager() {
        return manager;
    }

    /**
     * Never refuses, and the grant lasts for the whole thread rather than ending when the calling
     * method returns, as the browser's did.
     */
    public void enablePrivilege(Target target) {
        ((HashSet) enabled.get()).add(target);
    }

    public void checkPrivilegeEnabled(Target target) {
        if (!((HashSet) enabled.get()).contains(target))
            throw new ForbiddenTargetException(target.name);
    }
}
