/*
 * Reads a password through a JLine ConsoleReader, masking typed characters with '*' and restoring
 * the reader's previous default prompt afterward.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.cli.PasswordReader;
import com.google.inject.Inject;

import java.io.IOException;

import jline.ConsoleReader;

/**
 * <p> {@link PasswordReader JLine} based implementation to use non-standard IO.
 *
 */
public class JLinePasswordReader implements PasswordReader {
    private ConsoleReader mConsole;

    @Inject
    JLinePasswordReader(ConsoleReader theConsole) {
        mConsole = theConsole;
    }

    @Override
    public char[] readPassword(String thePrompt) throws IOException {
        final String aCurrPrompt = mConsole.getDefaultPrompt();
        final String aLine;
        try {
            aLine = mConsole.readLine(thePrompt, Character.valueOf('*'));
        }
        finally {
            // Puts back the default prompt saved before the read, even when readLine throws.
            mConsole.setDefaultPrompt(aCurrPrompt);
        }
        // A null line means input ended, so it is reported as an IOException rather than returned
        // as an empty password.
        if (aLine == null) {
            throw new IOException("End of input reached while reading password");
        }
        final char[] aPasswd = aLine.toCharArray();
        return aPasswd;
    }

    @Override
    public boolean canRead() {
        return mConsole != null;
    }
}
