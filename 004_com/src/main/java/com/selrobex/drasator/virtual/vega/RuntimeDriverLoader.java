package com.selrobex.drasator.virtual.vega;

import com.google.common.base.Throwables;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBCDriver is instantiated with a class loader containing *all* of the jars in DRASATOR_EXT
 * or the "ext" directory.  The class loader is rebuilt for each execution, so newly installed
 * drivers are picked up without restarting Drasator.
 */

public class RuntimeDriverLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuntimeDriverLoader.class);


    private static File serverDbmsPath;

    /**
     * Set during class initialization. getRuntimeClassLoader always returns a present Optional.
     */
    private static final Optional<ClassLoader> runtimeClassLoader = getRuntimeClassLoader();

    static {
        // find the directory of the drasator-virtual-core jar; driver jars are looked up there and in ../ext
        final ClassLoader	cl			= Thread.currentThread().getContextClassLoader();
        // A one-element array, because the lambda below cannot assign a captured local.
        final File[]		root		= { null }; 							// place to store the discovered file
        // Only a URLClassLoader exposes its classpath. With any other loader no root is found, and
        // only DRASATOR_EXT can add jars.
        if (cl instanceof URLClassLoader) {
            Arrays.stream(URLClassLoader.class.cast(cl).getURLs())
                    .filter( u -> u.toString().contains("/drasator-virtual-core") )
                    .findFirst()
                    .ifPresent( u -> {										// extract the directory into root from the URL
                        try {
                            // toURI decodes escaped characters such as spaces. Any failure is only
                            // logged and leaves root unset.
                            final File virtualJar = new File(u.toURI());    // we have a virtual-core, find the directory
                            root[0] = virtualJar.getParentFile();
                        }
                        catch (Exception theE) {
                            LOGGER.info("Unable to determine root for runtime loading of JDBC drivers", theE);
                        }
                    });
        }
        if (root[0] == null) {											// no directory was found
            serverDbmsPath = null;
        }
        else {															// no error detected, set the static variable
            serverDbmsPath = root[0];
            LOGGER.debug("Runtime loading of JDBC drivers from " + serverDbmsPath);
        }
    }


    /**
     * @return runtime class Loader with access to DRASATOR_EXT, and the server's dbms directory(ies)
     */
    static Optional<ClassLoader> getRuntimeClassLoader() {
        final List<URL>	            driverPaths		        = new ArrayList<>();
        final Consumer<File>		addJarsToPath	        = theDir -> {           // function to add all the jars in a directory to driverPaths
            // Only files ending in ".jar" directly in the directory are added. Subdirectories are
            // not searched.
            Arrays.stream( theDir.listFiles( (dirName, fileName) -> fileName.endsWith(".jar") ))
                    .map( f -> {
                        try {
                            return f.toURL();
                        }
                        catch (Exception ex) {
                            // A file that cannot become a URL aborts the whole loader build with
                            // an unchecked exception.
                            throw Throwables.propagate(ex);
                        }
                    })
                    .forEach(driverPaths::add);
        };

        final String            extEnvPathString    = System.getenv("DRASATOR_EXT");
        // DRASATOR_EXT jars come first in URL order, so among the driver jars their classes win.
        if ( extEnvPathString != null ) {                                       // grab the user-supplied, specified directory first
            final File extEnvPath = new File(extEnvPathString);
            if ( extEnvPath.isDirectory() ) {
                addJarsToPath.accept( extEnvPath );
            }
        }

        if (serverDbmsPath != null) {
            addJarsToPath.accept(serverDbmsPath);
            // The "ext" directory is resolved as a sibling of the directory holding the jar.
            final File extPath = serverDbmsPath.toPath().resolve("../ext").toFile();
            if ( extPath.isDirectory() ) {
                addJarsToPath.accept( extPath );
            }
        }

        // The parent is the current context loader. With parent-first delegation, classes already
        // visible there win over the driver jars.
        return Optional.of(new URLClassLoader(driverPaths.toArray(new URL[0]),
                Thread.currentThread().getContextClassLoader()));
    }


    /**
     * Execute {@code action} with a runtime class loader if available
     *
     * @param action action to be executed with a possibly new Class loader
     *
     * @return result from action passed
     * @param <T> type of result returned from action
     */
    public static <T> T executeUnderClassLoader(final Supplier<T> action) {
        if (runtimeClassLoader.isPresent()) {
            ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
            // A new loader is built on every call, so newly installed jars are seen. The previous
            // context loader is restored in finally, even when the action throws.
            getRuntimeClassLoader().ifPresent(Thread.currentThread()::setContextClassLoader);
            try {
                return action.get();
            } finally {
                Thread.currentThread().setContextClassLoader(oldCl);
            }
        }
        else {
            return action.get();
        }
    }
}
