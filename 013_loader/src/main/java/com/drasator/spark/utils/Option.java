package com.drasator.spark.utils;

import java.util.Locale;
import java.util.function.Function;

/**
 * A named option of the Spark loaders, e.g. <code>jdbc.username</code>. Its value may also come from the environment
 * variable of the same name in upper case with dots as underscores (<code>JDBC_USERNAME</code>).
 *
 * @param <T> the type of the option's value
 */
public final class Option<T> {

    private final String mName;

    private final String mDescription;

    private final Function<String, T> mParser;

    Option(String theName, String theDescription, Function<String, T> theParser) {
        mName = theName;
        mDescription = theDescription;
        mParser = theParser;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * The value of the given text for this option.
     */
    public T parse(String theValue) {
        return theValue == null ? null : mParser.apply(theValue);
    }

    public String getEnvironmentName() {
        return mName.toUpperCase(Locale.ROOT).replace('.', '_');
    }

    /**
     * The value of the option's environment variable, or null if it is unset.
     */
    public String readFromEnvironment() {
        return System.getenv(getEnvironmentName());
    }

    @Override
    public String toString() {
        return mName;
    }
}
