/*
 * Runs DiffVersions against dynamic proxies instead of a server. Each Version proxy answers
 * getDiff and getNext, chaining v0 to v1 to v2. A connection proxy answers as, versions and
 * namespaces. Standard output is captured and split at the first DELETE. Any unhandled method
 * throws UnsupportedOperationException, so the test fails if the command calls anything else.
 */
package com.selrobex.drasator.versioning.cli;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.update.UpdateSequence;
import com.selrobex.drasator.api.update.Updates;
import com.selrobex.drasator.api.versioning.Version;
import com.selrobex.drasator.api.versioning.VersioningConnection;
import com.selrobex.drasator.api.versioning.Versions;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A versioning diff of two change sets: `vcs diff --canonical` nets the changes of the versions in the range.
 */
public class DiffVersionsTest {

	/**
	 * Each statement is recognisable in the output by its subject, urn:a, urn:b or urn:c.
	 */
	private static final Statement A = stmt("a"), B = stmt("b"), C = stmt("c");

	@Test
	public void canonicalDiffNetsTwoChangeSets() throws Exception {
		// v1 adds a and b; v2 removes a and adds c: from v0 to v2 the net change adds b and c, removes a
		final Version v2 = version(Updates.newSequence(Updates.remove(A), Updates.add(C)), null);
		// Versions are built back to front because each proxy takes its next version when created;
		// v2 has none.
		final Version v1 = version(Updates.newSequence(Updates.add(A, B)), v2);
		final Version v0 = version(Updates.newSequence(), v1);
		// Tags resolve the command's version arguments, and v1 is reached only through getNext.
		final Map<String, Version> aTags = ImmutableMap.of("v0", v0, "v2", v2);

		// The version range and the canonical flag are set on the fields directly, without
		// argument parsing.
		final DiffVersions aDiff = new DiffVersions(null);
		aDiff.mVersions = Lists.newArrayList("v0", "v2");
		aDiff.mCanonical = true;

		final String aOut = run(aDiff, connection(aTags, v2));
		// Everything before the first DELETE is treated as the insert section.
		final int aDelete = aOut.indexOf("DELETE");
		final String aInserted = aOut.substring(0, aDelete), aDeleted = aOut.substring(aDelete);

		assertTrue(aOut, aInserted.contains("urn:b") && aInserted.contains("urn:c") && !aInserted.contains("urn:a"));
		assertTrue(aOut, aDeleted.contains("urn:a"));
		assertFalse(aOut, aDeleted.contains("urn:b") || aDeleted.contains("urn:c"));
	}

	private static Statement stmt(final String theName) {
		return Values.statement(Values.iri("urn:" + theName), Values.iri("urn:p"), Values.literal(theName));
	}

	/**
	 * System.out is restored in finally, so a failing execute leaves later output uncaptured; it
	 * is flushed before the swap back.
	 */
	private static String run(final DiffVersions theDiff, final Connection theConn) throws Exception {
		final PrintStream aOld = System.out;
		final ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(aBytes, true, "UTF-8"));
		try {
			theDiff.execute(theConn);
		}
		finally {
			System.out.flush();
			System.setOut(aOld);
		}
		return new String(aBytes.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * equals and hashCode are by identity, so each proxy equals only itself.
	 */
	private static Version version(final UpdateSequence theDiff, final Version theNext) {
		return (Version) Proxy.newProxyInstance(Version.class.getClassLoader(), new Class<?>[] { Version.class }, (p, m, a) -> {
			switch (m.getName()) {
				case "getDiff": return theDiff;
				case "getNext": return theNext;
				case "equals": return p == a[0];
				case "hashCode": return System.identityHashCode(p);
				default: throw new UnsupportedOperationException(m.getName());
			}
		});
	}

	private static Connection connection(final Map<String, Version> theTags, final Version theHead) {
		final Versions aVersions = (Versions) Proxy.newProxyInstance(Versions.class.getClassLoader(), new Class<?>[] { Versions.class }, (p, m, a) -> {
			switch (m.getName()) {
				case "getByTag": return theTags.get(a[0]);
				case "getHead": return theHead;
				default: throw new UnsupportedOperationException(m.getName());
			}
		});
		// as returns the proxy itself; namespaces throws an authorization error, so the run passes
		// only if the command copes with or skips that call.
		return (Connection) Proxy.newProxyInstance(VersioningConnection.class.getClassLoader(), new Class<?>[] { VersioningConnection.class }, (p, m, a) -> {
			switch (m.getName()) {
				case "as": return p;
				case "versions": return aVersions;
				case "namespaces": throw new DrasatorAuthorizationException("no namespaces");
				default: throw new UnsupportedOperationException(m.getName());
			}
		});
	}
}
