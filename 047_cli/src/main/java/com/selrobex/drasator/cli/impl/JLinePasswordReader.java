/*
 * Reads passwords and plain lines from a Guice-injected JLine console, formatting each prompt with
 * String.format and saving and restoring the console's default prompt around every read.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.cli.PasswordReader;
import com.google.inject.Inject;

import java.io.IOException;

import jline.ConsoleReader;

/**
 * Simple console read utility for secure password interaction
 *
 */
public class JLinePasswordReader implements PasswordReader {

    private ConsoleReader mConsole;

    @Inject
    JLinePasswordReader(ConsoleReader theConsole) {
        mConsole = theConsole;
    }

    @Override
    public char[] readPassword(String thePrompt, Object... theArgs) throws IOException {
        String aCurrPrompt = mConsole.getDefaultPrompt();
        // Each typed character is echoed as '*' instead of itself.
        String aPasswd = mConsole.readLine(String.format(thePrompt, theArgs), '*');
        mConsole.setDefaultPrompt(aCurrPrompt);
        // A null line means input ended, so it is turned into an IOException and a password result
        // is never null.
        if (aPasswd == null) {
            throw new IOException("End of input reached while reading password");
        }
        return aPasswd.toCharArray();
    }

    @Override
    public String readLine(String thePrompt, Object... theArgs) throws IOException {
        // Echoed as typed; the default prompt is kept as for passwords.
        String aCurrPrompt = mConsole.getDefaultPrompt();
        String aLine = mConsole.readLine(String.format(thePrompt, theArgs));
        mConsole.setDefaultPrompt(aCurrPrompt);
        // Unlike readPassword, a null line at end of input is handed back to the caller as is.
        return aLine;
    }

    @Override
    public boolean canRead() {
        return mConsole != null;
    }

}
