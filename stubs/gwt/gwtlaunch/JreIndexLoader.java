// Build tool: the system class loader for GwtLauncher; answers java/lang/Object.class from the JRE index jar.
package gwtlaunch;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/** GWT's JdtCompiler$JreIndex opens that resource as a JarURLConnection to list the JRE's packages. */
public class JreIndexLoader extends ClassLoader {

    static final String INDEX_PROPERTY = "gwt.jreIndex";

    public JreIndexLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    public URL getResource(String name) {
        if (!"java/lang/Object.class".equals(name)) {
            return super.getResource(name);
        }
        try {
            return new URL("jar:" + new File(System.getProperty(INDEX_PROPERTY)).toURI() + "!/" + name);
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }
}
