// Stand-in for the context a channel application is given; nothing here calls a member.
package marimba.channel;

public interface ApplicationContext {
}
