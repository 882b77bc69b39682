/*
 * Turns annex error messages into an HTTP status line. canEncode accepts only message types found
 * in AnnexErrorTypes, and encode sets the status from that type.
 */
package com.selrobex.drasator.protocols.http.annex;

import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.drasator.protocols.http.server.HttpOutputStream;
import com.selrobex.drasator.protocols.http.server.io.MessageResponseBodyEncoder;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;

/**
 * <p>Encodes an annex error to an HTTP response page.</p>
 *
 */
public class AnnexErrorEncoder implements MessageResponseBodyEncoder {
	@Override
	public boolean canEncode(final Message theObject) {
		return AnnexErrorTypes.contains(theObject.getMessageType());
	}

	@Override
	public void encode(final Message theMessage, final HttpOutputStream theOutput) throws EncodingException, IOException {
		// The payload is the reason phrase when it is a String; otherwise the message type's enum
		// name is used.
		String aErrorMessage = theMessage.getObject() instanceof String
		                       ? (String) theMessage.getObject()
		                       : theMessage.getMessageType().name();
		// The message type's value() becomes the numeric status code. Only the status is set here;
		// no body is written.
		theOutput.setStatus(new HttpResponseStatus(theMessage.getMessageType().value(), aErrorMessage));
	}
}
