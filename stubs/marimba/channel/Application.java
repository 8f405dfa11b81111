// Stand-in for the channel application interface that a channel's main class implements.
package marimba.channel;

import java.awt.Event;

public interface Application {
    void setContext(ApplicationContext context);

    void start();

    void stop();

    boolean handleEvent(Event evt);
}
