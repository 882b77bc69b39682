package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.cli.PasswordReader;
import com.google.inject.Singleton;

import java.io.IOException;

@Singleton
public final class SystemInPasswordReader implements PasswordReader {
	private static final char CR = '\r';
	private static final char LF = '\n';

	@Override
	public char[] readPassword(String thePrompt, Object... theArgs) throws IOException {
		return readLine(thePrompt, theArgs).toCharArray();
	}

	@Override
	public String readLine(String thePrompt, Object... theArgs) throws IOException {
		String result = "";

		// The prompt goes to standard error, so that it is seen even when standard output is
		// redirected, and does not mix with the command's output.
		System.err.printf(thePrompt, theArgs);
		System.err.flush();

		int character;
		while ((character = System.in.read())!= -1) {
			// Reading stops at the first newline; carriage returns are skipped. End of input returns
			// whatever was read so far, possibly empty.
			if (character == CR) continue;
			if (character == LF) break;
			result += (char) character;
		}

		return result;
	}

	@Override
	public boolean canRead() {
		return true;
	}
}
