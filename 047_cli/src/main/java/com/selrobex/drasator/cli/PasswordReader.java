/*
 * Contract for prompting with a message and arguments, then reading a password as characters or a
 * line as a string.
 */
package com.selrobex.drasator.cli;

import java.io.IOException;

public interface PasswordReader {

	public char[] readPassword(String msg, Object... vals) throws IOException;

	public String readLine(String msg, Object... vals) throws IOException;

	public boolean canRead();
}
