/*
 * Ties a channel's application to its channel; param is a slot that ApplicationThreadTest finds
 * cleared after events reach the application.
 */
package netscape.netcast;

import marimba.castanet.client.CastanetChannel;

/*
 * The context a channel's application is given.
 */
final class ApplicationContext implements marimba.channel.ApplicationContext {
    CastanetChannel channel;
    Object param;

    ApplicationContext(CastanetChannel channel) {
        this.channel = channel;
    }
}
