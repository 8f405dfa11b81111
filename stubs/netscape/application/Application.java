// Stand-in for the browser's application framework: the application a bean runs in.
package netscape.application;

public class Application {
}
