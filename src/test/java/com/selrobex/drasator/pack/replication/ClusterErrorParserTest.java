package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.server.InvalidConfigurationException;
import com.drasator.ErrorCode;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * The cluster error a client rebuilds from the code and message the server sent.
 */
public class ClusterErrorParserTest {

	@Test
	public void misconfiguredClusterCodeGivesBackTheInvalidConfiguration() {
		final ErrorCode aCode = ClusterErrorParser.INSTANCE.parse(new InvalidConfigurationException("no token")).get();

		final Throwable aError = ClusterErrorParser.INSTANCE.errorFor(aCode, "no token").get();

		assertTrue(aError.toString(), aError instanceof InvalidConfigurationException);
	}
}
