package com.selrobex.drasator.virtual.vega;

import com.google.common.base.Throwables;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuntimeDriverLoader {


    private static final Logger LOGGER = LoggerFactory.getLogger(RuntimeDriverLoader.class);
    private static File serverDbmsPath;
    private static final Optional<ClassLoader> runtimeClassLoader = getRuntimeClassLoader();

    static {
        File aRoot = null;
        try {
            File aVirtualJar = new File(RuntimeDriverLoader.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // The code source may be a class directory, which is used as is, or a jar, whose
            // parent directory is used.
            aRoot = aVirtualJar.isDirectory() ? aVirtualJar : aVirtualJar.getParentFile();
        }
        catch (Throwable theE) {
            LOGGER.info("Unable to determine aRoot for runtime loading of JDBC drivers", theE);
        }
        if (aRoot == null) {
            serverDbmsPath = null;
        }
        else {
            serverDbmsPath = aRoot;
            LOGGER.debug("Runtime loading of JDBC drivers from " + serverDbmsPath);
        }
    }

    /**
     * Creates a class loader over the jars found in the DRASATOR_EXT directory, the server
     * directory itself and its sibling ext directory, with the current context class loader
     * as parent.
     */
    private static Optional<ClassLoader> getRuntimeClassLoader() {
        final List<URL> driverPaths = new ArrayList<>();
        // listFiles returns null when the path is not a readable directory, so requireNonNull
        // throws there. URL conversion failures are rethrown unchecked.
        Consumer<File> addJarsToPath = (final File dir) ->
                Arrays.stream(Objects.requireNonNull(dir.listFiles((dirName, fileName) -> fileName.endsWith(".jar"))))
                        .map((final File f) -> {
                            try {
                                return f.toURL();
                            }
                            catch (Exception ex) {
                                throw Throwables.propagate(ex);
                            }
                        })
                        .forEach(driverPaths::add);

        // Add the jars of the extension directory named by DRASATOR_EXT to the classpath
        String extEnvPathString = System.getenv("DRASATOR_EXT");
        if (extEnvPathString != null) {
            final File extEnvPath = new File(extEnvPathString);
            if (extEnvPath.isDirectory()) {
                addJarsToPath.accept(extEnvPath);
            }
        }
        // Adds the server directory itself, then its jars, then the jars of its sibling ext
        // directory.
        if (serverDbmsPath != null) {
            try {
                driverPaths.add(serverDbmsPath.toURL());
            }
            catch (MalformedURLException theE) {
                LOGGER.info("Unable to determine root for runtime loading of JDBC drivers", theE);
            }
            addJarsToPath.accept(serverDbmsPath);
            File extPath = serverDbmsPath.toPath().resolve("../ext").toFile();
            if (extPath.isDirectory()) {
                addJarsToPath.accept(extPath);
            }

        }

        // URLs are searched in insertion order (DRASATOR_EXT first), after the parent, which is the
        // calling thread's context loader.
        return Optional.of(new URLClassLoader(driverPaths.toArray(new URL[0]), Thread.currentThread().getContextClassLoader()));
    }

    /**
     * Executes the action with a runtime class loader set as the thread's context class loader,
     * restoring the previous context class loader afterwards.
     */
    public static <T> T executeUnderClassLoader(Supplier<T> action) {
        if (runtimeClassLoader.isPresent()) {
            final ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
            // Builds a new loader from the directories on every call, with the current context
            // loader as its parent.
            getRuntimeClassLoader().ifPresent(Thread.currentThread()::setContextClassLoader);
            try {
                return action.get();
            }
            finally {
                // Restored in finally so a failing action never leaves the thread on the driver
                // loader.
                Thread.currentThread().setContextClassLoader(oldCl);
            }
        }
        else {
            return action.get();
        }
    }
}
