/*
 * Adapts a console, fetched once from the injected provider, to the PasswordReader interface;
 * prompts are format strings filled from the arguments.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.cli.PasswordReader;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.Console;
import java.io.IOException;

@Singleton
public class ConsolePasswordReader implements PasswordReader {

	private final Console mConsole;

	@Inject
	ConsolePasswordReader(Provider<Console> theConsole) {
		mConsole = theConsole.get();
	}

	@Override
	public char[] readPassword(String thePrompt, Object... theArgs) {
		return mConsole.readPassword(thePrompt, theArgs);
	}

	@Override
	public String readLine(String thePrompt, Object... theArgs) throws IOException {
		return mConsole.readLine(thePrompt, theArgs);
	}

	@Override
	public boolean canRead() {
		// Callers must check this first: both read methods call mConsole directly and throw
		// NullPointerException when no console was provided.
		return mConsole != null;
	}
}
