/*
 * Adapts a Guice-provided Console to PasswordReader. canRead is false when the provider yields
 * null, and CliUtil.readPassword checks it first, so readPassword is never called on a missing
 * console.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.cli.PasswordReader;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.Console;

@Singleton
public class ConsolePasswordReader implements PasswordReader {
	private final Console mConsole;

	@Inject
	ConsolePasswordReader(final Provider<Console> theConsole) {
		mConsole = theConsole.get();
	}

	@Override
	public char[] readPassword(final String thePrompt) {
		return mConsole.readPassword(thePrompt);
	}

	@Override
	public boolean canRead() {
		return mConsole != null;
	}
}
