package com.selrobex.drasator.cli.impl;

import com.selrobex.common.base.FormattingResourceBundle;
import com.selrobex.common.base.Strings2;
import com.selrobex.drasator.cli.DrasatorCommand;
import com.google.common.base.Strings;

import io.airlift.command.Option;

public abstract class AbstractDrasatorCommand<T> implements DrasatorCommand<T> {
    @Option(name = {"-v","--verbose"}, description = "Flag that can cause more detailed information to be printed such as " +
            "errors and status. Exact output depends upon the command and options used.")
    public boolean mVerbose = false;

    /**
     * One bundle shared by every command; get looks up a message by key and formats it with the
     * given arguments.
     */
    private static final FormattingResourceBundle mResourceBundle = new FormattingResourceBundle("com.selrobex.drasator.cli.impl.CLI");

    protected static String get(final String theKey, final Object... theArgs) {
        return mResourceBundle.get(theKey, theArgs);
    }

    /**
     * A null or empty URL falls back to the drasator.default.cli.server system property with any
     * trailing slash removed, else to localhost on port 5820. A non-empty argument is returned as
     * given, without slash trimming.
     */
    protected final String getServerURL(String theURL) {
        if (Strings.isNullOrEmpty(theURL)) {
            final String aDefault = System.getProperty("drasator.default.cli.server");
            if (aDefault == null) {
                theURL = "http://localhost:5820";
            }
            else {
                theURL = Strings2.withoutTrailingSlash(aDefault);
            }
        }

        return theURL;
    }

    protected void printDeprecationNotice(final String msg) {
        System.err.printf("*WARNING:* This command has been deprecated and will be removed in the next major release.%s%n%n", msg);
    }
}
