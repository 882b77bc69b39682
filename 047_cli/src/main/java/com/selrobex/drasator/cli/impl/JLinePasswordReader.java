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
    public char[] readPassword(String thePrompt) throws IOException {
        // The console's default prompt is saved before reading and restored afterwards, so later
        // prompts are unaffected.
        String aCurrPrompt = mConsole.getDefaultPrompt();
        // Input is echoed as '*' characters.
        char[] aPasswd = mConsole.readLine(thePrompt, '*').toCharArray();
        mConsole.setDefaultPrompt(aCurrPrompt);
        return aPasswd;
    }

    @Override
    public boolean canRead() {
        // Returns false when no console was injected.
        return mConsole != null;
    }

}
