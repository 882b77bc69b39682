/*
 * Wires the pack's HTTP layer into Guice. It installs the admin routes, registers the healthcheck
 * server function, and adds encoders that turn healthcheck replies, cluster-info replies and
 * SuspendedException failures into HTTP responses. The set binders contribute to shared sets, so
 * other modules can add their own functions and encoders alongside these. The healthcheck encoder
 * reads the replicated kernel's state while each reply is encoded, so the answer reflects
 * suspension at that moment.
 */
package com.selrobex.drasator.pack.http;

import com.selrobex.common.net.MediaTypes;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.SuspendedException;
import com.selrobex.common.protocols.server.rpc.ServerFunction;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.pack.replication.PackModule;
import com.selrobex.drasator.pack.replication.ReplicatedKernel;
import com.selrobex.drasator.protocols.http.server.HttpOutputStream;
import com.selrobex.drasator.protocols.http.server.io.MessageResponseBodyEncoder;
import com.selrobex.drasator.protocols.http.server.io.ResponseBodyEncoders;
import com.selrobex.drasator.protocols.http.server.io.ThrowableHttpEncoder;
import com.selrobex.drasator.protocols.snarl.pack.PackPacketType;
import com.google.common.net.MediaType;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.inject.Inject;
import com.google.inject.multibindings.Multibinder;

import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.IOException;
import java.util.List;

public final class PackHttpModule extends PackModule implements DrasatorModule {

	@Override
	protected void configure() {
		install(new PackAdminRoutes());

		// Each newSetBinder call for the same type adds to one multibound set, so both
		// MessageResponseBodyEncoder bindings below end up in the same set.
		Multibinder.newSetBinder(binder(), ServerFunction.class).addBinding().to(HealthCheckServerFunction.class);
		Multibinder.newSetBinder(binder(), MessageResponseBodyEncoder.class).addBinding().to(HealthCheckResponseEncoder.class);
		Multibinder.newSetBinder(binder(), MessageResponseBodyEncoder.class).addBinding().to(ClusterInfoReponseEncoder.class);
		Multibinder.newSetBinder(binder(), ThrowableHttpEncoder.class).addBinding().to(SuspendedExceptionEncoder.class);
	}

	private static class HealthCheckResponseEncoder implements MessageResponseBodyEncoder {
		/**
		 * Kept so that suspension is checked on every encoded healthcheck reply, not once at
		 * injection time.
		 */
		private final ReplicatedKernel mKernel;

		@Inject
		private HealthCheckResponseEncoder(final ReplicatedKernel theKernel) {
			mKernel = theKernel;
		}

		@Override
		public boolean canEncode(final Message theObject) {
			// Matches the HealthCheck-typed reply that HealthCheckServerFunction writes back for a
			// healthcheck request.
			return theObject.getMessageType() == PackHttpTypes.HealthCheck;
		}

		@Override
		public void encode(final Message theObj, final HttpOutputStream theOutput) throws EncodingException, IOException {
			// When the node is suspended, only the status is set to 503 and no body is written.
			// Otherwise the plain text OK is written as the body.
			if (mKernel.getState().isSuspended()) {
				theOutput.setStatus(HttpResponseStatus.SERVICE_UNAVAILABLE);
			}
			else {
				ResponseBodyEncoders.TEXT.encode("OK", MediaType.PLAIN_TEXT_UTF_8, theOutput);
			}
		}
	}

	private static final class SuspendedExceptionEncoder implements ThrowableHttpEncoder {
		@Override
		public boolean canEncode(final Throwable theThrowable) {
			return theThrowable instanceof SuspendedException;
		}

		@Override
		public HttpResponse encode(final Throwable theThrowable) throws EncodingException {
			// Always answers 503. The reason phrase is the exception's message, so a client sees
			// that text in the status line.
			final int aCode = HttpResponseStatus.SERVICE_UNAVAILABLE.code();

			final DefaultFullHttpResponse aResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, new HttpResponseStatus(aCode, theThrowable.getMessage()));
			// A content length of 0 marks the response as having an empty body.
			HttpHeaders.setContentLength(aResponse, 0);
			return aResponse;
		}
	}

	private static class ClusterInfoReponseEncoder implements MessageResponseBodyEncoder {
		@Override
		public boolean canEncode(final Message theObject) {
			return theObject.getMessageType() == PackPacketType.Info;
		}

		@Override
		public void encode(final Message theObj, final HttpOutputStream theOutput) throws EncodingException, IOException {
			// The Info payload is cast to a list of node names. For example, [a, b] yields
			// {"nodes":["a","b"]}, and an empty list yields {"nodes":[]}.
			final List<String> aNodes = (List<String>)theObj.getObject();
			final JsonArray aNodesArr = new JsonArray();

			aNodes.forEach(aNode -> aNodesArr.add(new JsonPrimitive(aNode)));
			final JsonObject aJsonObject = new JsonObject();
			aJsonObject.add("nodes", aNodesArr);
			ResponseBodyEncoders.JSON.encode(aJsonObject, MediaTypes.JSON, theOutput);
		}
	}
}
