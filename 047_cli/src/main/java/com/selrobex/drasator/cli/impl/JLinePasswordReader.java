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
        // The console's default prompt is saved before reading and restored afterwards, so later
        // prompts are unaffected.
        String aCurrPrompt = mConsole.getDefaultPrompt();
        // Input is echoed as '*' characters.
        char[] aPasswd = mConsole.readLine(String.format(thePrompt, theArgs), '*').toCharArray();
        mConsole.setDefaultPrompt(aCurrPrompt);
        return aPasswd;
    }

    @Override
    public String readLine(String thePrompt, Object... theArgs) throws IOException {
        // Echoed as typed; the default prompt is kept as for passwords.
        String aCurrPrompt = mConsole.getDefaultPrompt();
        String aLine = mConsole.readLine(String.format(thePrompt, theArgs));
        mConsole.setDefaultPrompt(aCurrPrompt);
        return aLine;
    }

    @Override
    public boolean canRead() {
        // Returns false when no console was injected.
        return mConsole != null;
    }

}
