package com.selrobex.drasator.protocols.http.server.io;

import com.selrobex.common.protocols.DecodingException;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.http.server.HTTPConnectionContext;

import java.util.Map;

/**
 * A set of request body decoders
 *
 */
public final class RequestBodyDecoders {

	public static class StringRequestBodyDecoder extends AbstractRequestBodyDecoder {

		private final String mKey;

		public StringRequestBodyDecoder(String theKey) {
			mKey = theKey;
		}

		/**
		 * Return the value matched for the path key of this decoder.
		 *
		 * @param theContext the message context
		 * @param theStream the request body
		 *
		 * @return the value of the path key
		 *
		 * @throws DecodingException if there is no value for the path key
		 */
		protected Object _decode(SPECMessageContext theContext, HttpStream theStream) throws DecodingException {
			Map<String, String> aMatches = theContext.get(HTTPConnectionContext.MATCHES);
			if (aMatches.containsKey(mKey)) {
				return aMatches.get(mKey);
			}
			else {
				throw new DecodingException(String.format("Missing value for path key '%s'", mKey));
			}
		}
	}
}
