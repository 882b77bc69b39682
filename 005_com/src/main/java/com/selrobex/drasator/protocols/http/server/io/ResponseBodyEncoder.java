package com.selrobex.drasator.protocols.http.server.io;

import com.selrobex.common.protocols.EncodingException;
import com.selrobex.drasator.protocols.http.server.HttpOutputStream;
import com.google.common.net.MediaType;

import java.io.IOException;

/**
 * Utility interface for an object that is able to write a binary representation of a produced object
 * into an {@link HttpOutputStream}.
 *
 */
public interface ResponseBodyEncoder {

	/**
	 * Determine if this produces object can generate one of the desired content types.
	 *
	 * @param theObject the produces object
	 *
	 * @param theContentType A content type
	 *
	 * @return {@code true} if the content type can be converted into the object
	 */
	public boolean canEncode(Object theObject, MediaType theContentType);

	/**
	 * Given the produces object and the provided content type, write the content blob into the {@link HttpOutputStream}
	 *
	 * @param theObject the produces object
	 * @param theContentType the content type of the representation to generate
	 * @param theOutput where to output the object
	 *
	 * @throws EncodingException if the object cannot be encoded
	 * @throws IOException if there is an error generating the representation
	 */
	public void encode(Object theObject, MediaType theContentType, HttpOutputStream theOutput) throws EncodingException, IOException;
}
