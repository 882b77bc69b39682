/*
 * Writes a Metadata object as a JSON response body. It wraps the object in MetadataOptions,
 * encodes the JSON text to bytes, sets Content-Length and Content-Type, then writes the bytes.
 */
package com.selrobex.drasator.protocols.http.server.io;

import com.selrobex.common.net.MediaTypes;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.protocols.http.admin.MetadataOptions;
import com.selrobex.drasator.protocols.http.server.HttpOutputStream;
import com.google.common.base.Charsets;
import com.google.common.net.HttpHeaders;
import com.google.common.net.MediaType;

import java.io.IOException;
import java.util.Collections;

/**
 * A {@link ResponseBodyEncoder} for encoding a {@link Metadata} into the response
 *
 */
public final class MetadataResponseBodyEncoder implements ResponseBodyEncoder {

	/**
	 * Accepts any object and content type without checking either; encode casts its argument to
	 * Metadata.
	 */
	@Override
	public boolean canEncode(Object theObject, MediaType theType) {
		return true;
	}

	@Override
	public void encode(Object theObj, MediaType type, HttpOutputStream theOutput) throws EncodingException, IOException {

		MetadataOptions aOptionsBox = new MetadataOptions((Metadata)theObj);

		// The charset comes from the requested type's charset parameter, else UTF-8, and a null
		// type also gives UTF-8; so text/plain;charset=UTF-16 yields UTF-16 bytes.
		byte[] aBytes = aOptionsBox.toJsonString().getBytes(type == null ? Charsets.UTF_8 : type.charset().or(Charsets.UTF_8));

		// The length is the encoded byte count, so it must be taken after conversion to bytes
		// rather than from the string length.
		theOutput.getHeaders().set(HttpHeaders.CONTENT_LENGTH, Collections.singletonList(String.valueOf(aBytes.length)));
		theOutput.getHeaders().set(HttpHeaders.CONTENT_TYPE, Collections.singletonList(MediaTypes.JSON));

		theOutput.write(aBytes);
	}
}
