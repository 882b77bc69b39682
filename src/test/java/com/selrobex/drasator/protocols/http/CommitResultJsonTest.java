package com.selrobex.drasator.protocols.http;

import com.selrobex.drasator.CommitResult;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The commit result the server writes after a commit ({@code ProtocolUtils.executeCommit}) is read back by the
 * client ({@code HttpClientImpl.commit}).
 */
public class CommitResultJsonTest {

	@Test
	public void theClientReadsTheCommitResultTheServerWrites() {
		final String aSent = com.drasator.http.io.JSON.GSON.toJson(new CommitResult(3, 2));

		assertEquals(new CommitResult(3, 2), JSON.fromJsonString(aSent, CommitResult.class));
	}
}
