/*
 * Guice module that installs the versioning routes and adds one encoder to the shared set of
 * MessageResponseBodyEncoder. That encoder takes versioning replies whose datatype is Boolean,
 * picks the HTTP status from the message type and writes no body.
 */
package com.selrobex.drasator.protocols.http.versioning.server;

import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.protocols.http.server.io.MessageResponseBodyEncoder;
import com.selrobex.drasator.protocols.versioning.VersioningPacketType;
import com.google.inject.multibindings.Multibinder;

import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;

/**
 * <p>VersioningHTTP Server Module</p>
 * 
 */
public final class VersioningHttpServerModule extends AbstractDrasatorModule implements DrasatorModule {

	@Override
	protected final void configure() {
		install(new VersioningHttpRoutes());
		
		Multibinder.newSetBinder(binder(), MessageResponseBodyEncoder.class)
			.addBinding()
			.toInstance(ENCODER);
	}
	
	/**
	 * One stateless instance is bound with toInstance, so the same object serves every request.
	 */
	private static final MessageResponseBodyEncoder ENCODER = new MessageResponseBodyEncoder() {

		@Override
		public final boolean canEncode(final Message theObject) {
			// Both conditions must hold; a versioning reply with any other datatype is left to the
			// other encoders in the set.
			return VersioningPacketType.contains(theObject.getMessageType()) 
				   && PrimitiveTypes.Boolean == theObject.getDatatype();
		}

		@Override
		public final HttpResponseStatus status(final Message theObject) {
			// The cast holds because canEncode only accepts versioning message types. CreateTag
			// gives 201, DeleteTag and Revert give 204, and every other versioning type, such as
			// Query or CommitMsg, gives 200.
			switch ((VersioningPacketType) theObject.getMessageType()) {
				case CreateTag:
		            return HttpResponseStatus.CREATED;
				case DeleteTag:
                case Revert:
                    return HttpResponseStatus.NO_CONTENT;
				default:
					return HttpResponseStatus.OK;
			}
		}

		@Override
		public final void encode(final Message theObj, final HttpHeaders theHeaders, final OutputStream theOutput) throws EncodingException, IOException {
		// Only the zero Content-Length header is set; nothing is written to theOutput, so the
		// response has an empty body.
		theHeaders.set("Content-Length", Collections.singletonList("0"));
		}
	};

}
