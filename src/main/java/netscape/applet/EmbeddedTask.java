/*
 * Each task builds its own Application and bean owner, so no two tasks share them.
 */
package netscape.applet;

import netscape.application.Application;

/**
 * What an embedded bean runs under: the application it runs in, and the owner of its beans.
 */
class EmbeddedTask {
    Application application = new Application();
    EmbeddedBeanOwner beanOwner = new EmbeddedBeanOwner();

    Application application() {
        return application;
    }
}
