package com.drasator.spark.loader;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The options a loader runs with, by name: read from <code>name=value</code> arguments or a properties file
 * (see {@link Utils#readOptions}).
 */
public class CLI extends LinkedHashMap<String, String> {

    private static final long serialVersionUID = 1L;

    public CLI() {
    }

    public CLI(Map<String, String> theOptions) {
        super(theOptions);
    }

    /**
     * The options of the given arguments: <code>--name value</code> pairs (as external compute passes them), else
     * those {@link Utils#readOptions} reads.
     */
    public CLI(String[] theArgs) {
        if (theArgs.length > 0 && theArgs[0].startsWith("--")) {
            for (int i = 0; i < theArgs.length; i += 2) {
                put(theArgs[i].substring(2), i + 1 < theArgs.length ? theArgs[i + 1] : "");
            }
        }
        else {
            putAll(Utils.readOptions(theArgs));
        }
    }

    /**
     * The options of the given properties file, with those of the given CLI over them.
     */
    public static CLI from(Path theProperties, CLI theCli) {
        Properties aProperties = new Properties();
        try (Reader aReader = Files.newBufferedReader(theProperties, StandardCharsets.UTF_8)) {
            aProperties.load(aReader);
        }
        catch (IOException e) {
            throw new LoaderException("Unable to read loader properties " + theProperties, e);
        }
        CLI aResult = new CLI();
        aProperties.stringPropertyNames().forEach(k -> aResult.put(k, aProperties.getProperty(k)));
        aResult.putAll(theCli);
        return aResult;
    }

    /**
     * The value of the given option, failing if it is missing.
     */
    public String getOrFail(String theName) {
        String aValue = get(theName);
        if (aValue == null) {
            throw new LoaderException("Missing required option " + theName);
        }
        return aValue;
    }

    /**
     * The options whose names start with the given prefix and a dot, names kept whole.
     */
    public CLI namespace(String thePrefix) {
        return namespace(thePrefix, false);
    }

    /**
     * The options whose names start with the given prefix and a dot; with theStrip the prefix and dot are cut from
     * the names (<code>jdbc.url</code> becomes <code>url</code>).
     */
    public CLI namespace(String thePrefix, boolean theStrip) {
        String aStart = thePrefix + ".";
        CLI aResult = new CLI();
        forEach((k, v) -> {
            if (k.startsWith(aStart)) {
                aResult.put(theStrip ? k.substring(aStart.length()) : k, v);
            }
        });
        return aResult;
    }
}
