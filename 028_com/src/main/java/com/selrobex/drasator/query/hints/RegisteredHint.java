package com.selrobex.drasator.query.hints;

import com.google.common.base.Joiner;

import java.util.Arrays;

/**
 * A query hint that is known to Drasator
 *
 */
public interface RegisteredHint<T> {
    /**
     * @return the hint's name
     */
    String name();

    /**
     * @return a description of the hint
     */
    String description();

    /**
     * Parses the textual form of the value; implementations reject unconvertible text with
     * InvalidHintValue.
     */
    Hint<T> create(String value) throws InvalidHintValue;

    /**
     * @return true if the hint stays in force on a plan node after the node's terms are replaced (e.g. by
     * query rewriting)
     */
    default boolean retainedAfterTermReplacement() {
        return false;
    }

    /**
     * Wraps an already typed value as is, with no parsing or validation.
     */
    default Hint<T> create(T value) {
        return new BaseHint<>(name(), value);
    }

    abstract class Abstract<T> implements RegisteredHint<T> {

        private final String mName;
        private final String mDescription;

        protected Abstract(String theName, String theDescription) {
            mName = theName;
            mDescription = theDescription;
        }

        @Override
        public String name() {
            return mName;
        }

        @Override
        public String description() {
            return mDescription;
        }

        public Hint<T> createEmpty() {
            return new BaseHint<>(mName, null);
        }

        /**
         * Returns the {@code value} as an int or throws an {@link InvalidHintValue}
         */
        public static Integer parseInteger(String name, String value) throws InvalidHintValue {
            try {
                // Null and non-numeric text such as "12a" both end in NumberFormatException, so
                // both get the invalid-value message, not the missing-value one.
                return Integer.parseInt(value);
            }
            catch (NumberFormatException err) {
                throw new InvalidHintValue(name, value);
            }
        }

        /**
         * Returns the {@code value} as a boolean or throws an {@link InvalidHintValue}
         */
        public static Boolean parseBoolean(String name, String value) throws InvalidHintValue {
            if (value == null) {
                throw new InvalidHintValue(name);
            }
            else if (value.equalsIgnoreCase("true")) {
                return Boolean.TRUE;
            }
            else if (value.equalsIgnoreCase("false")) {
                return Boolean.FALSE;
            }
            else {
                throw new InvalidHintValue(name, value);
            }
        }

        /**
         * Returns the {@code value} as one of the {@code valid} enum constants or throws an {@link InvalidHintValue}
         */
        public static <E extends Enum<E>> E parseEnum(String name, String value, E[] valid) throws InvalidHintValue {
            if (value == null) {
                throw new InvalidHintValue(name);
            }

            // Compares against constant names ignoring case, so "on" matches ON; the first match
            // wins.
            for (E validValue : valid) {
                if (value.equalsIgnoreCase(validValue.name())) {
                    return validValue;
                }
            }

            throw new InvalidHintValue(name, value, Joiner.on(',').join(Arrays.asList(valid)));
        }

        /**
         * Returns the {@code value} as a array of strings. If {@code value} is null then an
         * empty array is returned.
         */
        public static String[] parseCsv(String value, String separator) {
            // The separator is a regular expression, so "|" or "." must be escaped. Trailing empty
            // fields are dropped, and an empty value yields one empty string.
            return (value == null) ? new String[0] : value.split(separator);

        }
    }
}
