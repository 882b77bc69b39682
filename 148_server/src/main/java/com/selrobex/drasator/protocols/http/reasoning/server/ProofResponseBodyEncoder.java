/*
 * Serializes a ProofList as JSON for an HTTP response. The JsonProofWriter renders the list as
 * text, and the text is then encoded in the charset of the requested media type. The bytes are
 * sent with a matching Content-Type and Content-Length.
 */
package com.selrobex.drasator.protocols.http.reasoning.server;

import com.selrobex.common.net.MediaTypes;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.drasator.protocols.http.server.HttpOutputStream;
import com.selrobex.drasator.protocols.http.server.io.AbstractResponseBodyEncoder;
import com.selrobex.drasator.reasoning.ProofList;
import com.google.common.base.Charsets;
import com.google.common.net.MediaType;
import com.google.inject.Singleton;

import java.io.IOException;
import java.io.StringWriter;

@Singleton
public final class ProofResponseBodyEncoder extends AbstractResponseBodyEncoder {

	private final JsonProofWriter mWriter;

	public ProofResponseBodyEncoder() {
		mWriter = new JsonProofWriter();
	}

	@Override
	public boolean canEncode(Object theObject, MediaType theType) {
		return theObject instanceof ProofList && theType != null && theType.is(MediaTypes.JSON);
	}

	@Override
	public void encode(Object theObj, MediaType theType, HttpOutputStream theOutput) throws EncodingException, IOException {
		// encode repeats the canEncode check, so a direct call with a non-ProofList or a non-JSON
		// type fails with EncodingException instead of a ClassCastException.
		if (!canEncode(theObj, theType)) {
			throw new EncodingException("Cannot encode value with the Proof encoder");
		}

		StringWriter aStringWriter = new StringWriter();
		mWriter.write((ProofList) theObj, aStringWriter);
		aStringWriter.flush();
		final String aResult = aStringWriter.toString();
		// The charset is the one the requested type names, or UTF-8 if it names none, and the
		// header below states the same charset.
		byte[] aBytes = aResult.getBytes(theType.charset().or(Charsets.UTF_8));
		setContentType(theOutput.getHeaders(), MediaTypes.JSON.withCharset(theType.charset().or(Charsets.UTF_8)).toString());
		// This is the byte count, not the character count, so with UTF-8 a character such as é
		// adds 2.
		setContentLength(theOutput.getHeaders(), aBytes.length);
		theOutput.write(aBytes);
	}
}
