/*
 * Turns the first numJars slots of the parallel urls and jars arrays into the class path of a
 * URLClassLoader; close ends loading without throwing.
 */
package netscape.applet;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;

/**
 * A channel's class loader: it loads from each of the channel's URLs and local zip files in the
 * order of its classpath, after the loader of the project's own classes.
 */
public class CastanetChannelInfo extends URLClassLoader {

    public CastanetChannelInfo(int numJars, String transmitterDir, String channelDataDir, String channelDir,
                               URL[] urls, String[] jars, ThreadGroup group, URL base) {
        super(classpath(numJars, urls, jars), CastanetChannelInfo.class.getClassLoader());
    }

    static URL[] classpath(int numJars, URL[] urls, String[] jars) {
        Vector path = new Vector(); // <URL>
        for (int i = 0; i < numJars; i++) {
            try {
                // A slot's URL wins over its jar path, and a slot with neither is skipped: urls
                // {null, U} with jars {"a.zip", "b.zip"} give [file URL of a.zip, U].
                if (urls[i] != null)
                    path.addElement(urls[i]);
                else if (jars[i] != null)
                    path.addElement(new File(jars[i]).toURI().toURL());
            } catch (MalformedURLException e) {
                // A path that makes no URL is left out, like a failed entry.
            }
        }
        URL[] result = new URL[path.size()];
        path.copyInto(result);
        return result;
    }

    /**
     * Swallows the IOException so a stopping channel needs no handler; ApplicationThreadTest shows
     * resources are no longer found after the stop.
     */
    public void close() {
        try {
            super.close();
        } catch (IOException e) {
            // ignore
        }
    }
}
