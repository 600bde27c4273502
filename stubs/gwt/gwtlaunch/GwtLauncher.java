// Build tool: runs the GWT 2.7 compiler on JDK 17 (classes through a URLClassLoader, JRE class names from an index jar).
package gwtlaunch;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

/** Arguments: the compiler's class path, then the arguments of com.google.gwt.dev.Compiler. */
public class GwtLauncher {

    public static void main(String[] args) throws Exception {
        writeJreIndex(new File(System.getProperty(JreIndexLoader.INDEX_PROPERTY)));
        List<URL> urls = new ArrayList<>();
        for (String entry : args[0].split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        loader.loadClass("com.google.gwt.dev.Compiler").getMethod("main", String[].class)
                .invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
    }

    /** A jar with one empty entry for each class of the running JRE. */
    private static void writeJreIndex(File index) throws Exception {
        if (index.isFile()) {
            return;
        }
        index.getParentFile().mkdirs();
        FileSystem jrt = FileSystems.getFileSystem(URI.create("jrt:/"));
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(index));
             Stream<Path> files = Files.walk(jrt.getPath("/modules"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = file.getNameCount() > 2 ? file.subpath(2, file.getNameCount()).toString() : "";
                if (name.endsWith(".class") && !name.endsWith("module-info.class")) {
                    out.putNextEntry(new ZipEntry(name));
                    out.closeEntry();
                }
            }
        }
    }
}
