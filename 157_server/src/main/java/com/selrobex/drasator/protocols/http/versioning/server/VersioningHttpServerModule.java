/*
 * Registers the versioning HTTP routes and adds one encoder to the shared set of response body
 * encoders. The encoder claims boolean-typed versioning messages and answers them with an empty
 * body, choosing the HTTP status by the message's operation.
 */
package com.selrobex.drasator.protocols.http.versioning.server;

import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.protocols.http.server.HttpOutputStream;
import com.selrobex.drasator.protocols.http.server.io.MessageResponseBodyEncoder;
import com.selrobex.drasator.protocols.versioning.VersioningPacketType;
import com.google.inject.multibindings.Multibinder;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;
import java.util.Collections;

/**
 * RPC Versioning HTTP server code module.
 */
public final class VersioningHttpServerModule extends AbstractDrasatorModule implements DrasatorModule {
	@Override
	protected void configure() {
		install(new VersioningHttpRoutes());

		// A set binding lets this encoder join encoders contributed by other modules instead of
		// replacing them.
		Multibinder.newSetBinder(binder(), MessageResponseBodyEncoder.class)
		           .addBinding()
		           .toInstance(ENCODER);
	}

	private static final MessageResponseBodyEncoder ENCODER = new MessageResponseBodyEncoder() {
		@Override
		public boolean canEncode(Message theObject) {
			// Both tests must pass, so a versioning message with a non-boolean datatype is left to
			// other encoders.
			return VersioningPacketType.contains(theObject.getMessageType()) &&
			       PrimitiveTypes.Boolean == theObject.getDatatype();
		}

		@Override
		public void encode(final Message theObj, final HttpOutputStream theOutput) throws EncodingException, IOException {
			// The cast holds only for messages that passed canEncode, so callers must check it
			// first.
			switch ((VersioningPacketType) theObj.getMessageType()) {
				case CreateTag:
					theOutput.setStatus(HttpResponseStatus.CREATED);
					break;
				case Revert:
				case DeleteTag:
					theOutput.setStatus(HttpResponseStatus.NO_CONTENT);
					break;
				default:
					theOutput.setStatus(HttpResponseStatus.OK);
					break;
			}

			// The boolean payload itself is never written; the client sees only the status and a
			// zero length.
			theOutput.getHeaders().set("Content-Length", Collections.singletonList("0"));
		}
	};
}
