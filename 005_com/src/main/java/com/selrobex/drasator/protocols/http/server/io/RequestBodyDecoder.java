package com.selrobex.drasator.protocols.http.server.io;

import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.rpc.Datatype;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.google.common.net.MediaType;

/**
 * An interface for a way to decode the bodies of HTTP requests.
 */
public interface RequestBodyDecoder {

	/**
	 * Returns <code>true</code> if this decoder can decode the data.
	 *
	 * @param theType the datatype that should be being decoded
	 * @param theContentType the content type of the request
	 * @return <code>true</code> if this decoder can decode the given body
	 */
	boolean canDecode(final Datatype theType, final MediaType theContentType);

	/**
	 * Decode the given request body to produce a value.
	 *
	 * @param theContext the context of the message
	 * @param theStream the stream of bytes
	 * @return the object from the stream
	 * @throws DecodingException should any error occur
	 */
	Object decode(final SPECMessageContext theContext, final HttpStream theStream) throws DecodingException;

}
