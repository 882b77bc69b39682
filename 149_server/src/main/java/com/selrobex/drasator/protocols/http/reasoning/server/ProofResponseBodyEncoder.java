/*
 * Encodes a proof list as a JSON response body. It accepts only proof lists requested with a JSON
 * media type, renders them through the JSON proof writer, and writes the bytes with content type
 * and length headers.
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
 * <p>Encodes {@link ProofList} objects as JSON</p>
 *
 */
@Singleton
public final class ProofResponseBodyEncoder extends AbstractResponseBodyEncoder {

	private final JsonProofWriter mWriter = new JsonProofWriter();

	@Override
	public boolean canEncode(Object theObject, MediaType theType) {
		return theObject instanceof ProofList
		       &&
		       theType != null
		       &&
		       theType.is(MediaTypes.JSON);
	}

	@Override
	public void encode(Object theObj, MediaType theType, HttpHeaders theHeaders, OutputStream theOutput) throws EncodingException, IOException {
		if (canEncode(theObj, theType)) {
			StringWriter aStringWriter = new StringWriter();

			mWriter.write((ProofList)theObj, aStringWriter);
			aStringWriter.flush();

			String aResult = aStringWriter.toString();
			// Uses the media type's charset when it names one, otherwise UTF-8. The length header
			// counts these bytes, not characters, so under UTF-8 "é" adds two.
			byte[] aBytes = aResult.getBytes((Charset) theType.charset().or(Charsets.UTF_8));
			setContentType(theHeaders, MediaTypes.JSON.toString());
			setContentLength(theHeaders, aBytes.length);

			theOutput.write(aBytes);
		}
		else {
			// encode repeats the canEncode test, so any other value, or a type that is not JSON,
			// lands here instead of being written.
			throw new EncodingException("Cannot encode value with the Proof encoder");
		}
	}
}
