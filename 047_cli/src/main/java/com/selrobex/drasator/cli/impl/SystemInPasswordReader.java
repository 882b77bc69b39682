package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.cli.PasswordReader;
import com.google.inject.Singleton;

import java.io.IOException;

@Singleton
public final class SystemInPasswordReader implements PasswordReader {
	private static final char CR = '\n';
	private static final char LF = '\r';

	@Override
	public char[] readPassword(String thePrompt, Object... theArgs) throws IOException {
		return readLine(thePrompt, theArgs).toCharArray();
	}

	@Override
	public String readLine(String thePrompt, Object... theArgs) throws IOException {
		String result = "";

		int character;
		while ((character = System.in.read())!= -1) {
			// Reading stops at the first line-break character. End of input returns whatever was
			// read so far, possibly empty.
			if (character == CR || character == LF) break;
			result += (char) character;
		}

		return result;
	}

	@Override
	public boolean canRead() {
		return true;
	}
}
