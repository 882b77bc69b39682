/*
 * Checks how the SNARL codec picks the error code of a wrapping DatabaseException. With a
 * ResourceNotFoundException cause, the message is sent with the cause's code, 57, and the message
 * stays the wrapper's. With an SSLException cause, the wrapper keeps its own code, 66.
 */
package com.selrobex.drasator.protocols.snarl;

import com.selrobex.barc.Protocol;
import com.selrobex.drasator.db.DatabaseException;
import com.selrobex.drasator.security.ResourceNotFoundException;

import javax.net.ssl.SSLException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SNARLThrowableCodecTest {

	@Test
	public void aDatabaseExceptionIsSentWithTheCodeOfItsCause() throws Exception {
		final Protocol.ErrorMessage aMsg = new SNARLThrowableCodec().encode(new DatabaseException("no such user", new ResourceNotFoundException("bob")));

		assertEquals(57, aMsg.getError());
		assertEquals("no such user", aMsg.getMessage());
	}

	@Test
	public void aDatabaseExceptionWhoseCauseHasNoCodeKeepsItsOwn() throws Exception {
		assertEquals(66, new SNARLThrowableCodec().encode(new DatabaseException("handshake", new SSLException("bad cert"))).getError());
	}
}
