package com.selrobex.drasator.virtual.vega;

import java.util.Locale;

/**
 * Hides secrets among the options of data sources and virtual graphs before they are shown.
 */
public final class OptionsFilter {

    public static final String MASK = "********";

    private OptionsFilter() {
    }

    /**
     * Whether the option of the given name holds a secret: a password, a secret or a token.
     */
    public static boolean isSecret(String theKey) {
        String aKey = theKey.toLowerCase(Locale.ROOT);
        return aKey.contains("password") || aKey.contains("secret") || aKey.endsWith("token") || aKey.contains("token.")
               || aKey.endsWith(".key") || aKey.contains("credentials");
    }

    /**
     * The value to show for the given option: masked when the option holds a secret.
     */
    public static String maskPasswordOption(String theKey, String theValue) {
        return theValue != null && !theValue.isEmpty() && isSecret(theKey) ? MASK : theValue;
    }
}
