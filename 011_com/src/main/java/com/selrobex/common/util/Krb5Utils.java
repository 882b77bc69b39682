package com.selrobex.common.util;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Kerberos helpers: reading the principals of a keytab file (MIT format, versions 0x0501 and 0x0502).
 */
public final class Krb5Utils {

	private Krb5Utils() {
		throw new AssertionError();
	}

	/**
	 * Call the action for each principal of the keytab ({@code name/instance@REALM}), once each
	 *
	 * @throws IOException if the file can't be read or is not a keytab
	 */
	public static void forEach(final File theKeytab, final Consumer<String> theAction) throws IOException {
		for (String aPrincipal : principals(theKeytab)) {
			theAction.accept(aPrincipal);
		}
	}

	/**
	 * The principals of the keytab, in file order
	 */
	public static Set<String> principals(final File theKeytab) throws IOException {
		final Set<String> aPrincipals = new LinkedHashSet<>();
		try (InputStream aIn = Files.newInputStream(theKeytab.toPath()); DataInputStream aData = new DataInputStream(aIn)) {
			final int aVersion = aData.readUnsignedShort();
			if (aVersion != 0x0501 && aVersion != 0x0502) {
				throw new IOException("Not a keytab file: " + theKeytab);
			}
			final boolean aCountIncludesRealm = aVersion == 0x0501;
			while (true) {
				final int aSize;
				try {
					aSize = aData.readInt();
				}
				catch (EOFException e) {
					break;
				}
				if (aSize < 0) {
					// a hole left by a deleted entry
					aData.skipBytes(-aSize);
					continue;
				}
				final byte[] aEntry = new byte[aSize];
				aData.readFully(aEntry);
				aPrincipals.add(principal(aEntry, aCountIncludesRealm));
			}
		}
		return aPrincipals;
	}

	private static String principal(final byte[] theEntry, final boolean theCountIncludesRealm) throws IOException {
		try (DataInputStream aIn = new DataInputStream(new java.io.ByteArrayInputStream(theEntry))) {
			int aComponents = aIn.readUnsignedShort();
			if (theCountIncludesRealm) {
				aComponents--;
			}
			final String aRealm = readString(aIn);
			final StringBuilder aName = new StringBuilder();
			for (int i = 0; i < aComponents; i++) {
				if (i > 0) {
					aName.append('/');
				}
				aName.append(readString(aIn));
			}
			return aName.append('@').append(aRealm).toString();
		}
	}

	private static String readString(final DataInputStream theIn) throws IOException {
		final byte[] aBytes = new byte[theIn.readUnsignedShort()];
		theIn.readFully(aBytes);
		return new String(aBytes, StandardCharsets.UTF_8);
	}
}
