/*
 * Encodes proof lists as JSON response bodies. The whole list is first rendered into an in-memory
 * string and then turned into bytes, so the Content-Length header can be set before any byte is
 * written to the output.
 */
package com.selrobex.drasator.protocols.http.reasoning.server;

import com.selrobex.common.net.MediaTypes;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.drasator.protocols.http.server.io.AbstractResponseBodyEncoder;
import com.selrobex.drasator.reasoning.ProofList;
import com.google.common.base.Charsets;
import com.google.common.net.MediaType;
import com.google.inject.Singleton;

import io.netty.handler.codec.http.HttpHeaders;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;

/**
 * <p>A response body encoder for {@link Proof Proofs}. </p>
 *
 */
@Singleton
public final class ProofResponseBodyEncoder extends AbstractResponseBodyEncoder {

	/**
	 * One writer instance is reused by every call on this singleton encoder.
	 */
	private final JsonProofWriter mWriter = new JsonProofWriter();

	@Override
	public boolean canEncode(Object theObject, MediaType theType) {
		return theObject instanceof ProofList && theType != null && theType.is(MediaTypes.JSON);
	}

	@Override
	public void encode(Object theObj, MediaType theType, HttpHeaders theHeaders, OutputStream theOutput) throws EncodingException, IOException {
		// encode calls canEncode first, so a wrong object or a non-JSON type fails with
		// EncodingException instead of a ClassCastException below.
		if (!canEncode(theObj, theType)) {
			throw new EncodingException("Cannot encode value with the Proof encoder");
		}

		StringWriter aStringWriter = new StringWriter();
		mWriter.write((ProofList) theObj, aStringWriter);
		aStringWriter.flush();

		String aResult = aStringWriter.toString();

		// Uses the charset named in the requested media type, falling back to UTF-8 when none is
		// given.
		byte[] aBytes = aResult.getBytes((Charset) theType.charset().or(Charsets.UTF_8));

		setContentType(theHeaders, MediaTypes.JSON.toString());
		setContentLength(theHeaders, aBytes.length);
		theOutput.write(aBytes);
	}
}
