/*
 * Serves the web console's HTML from a directory fixed at construction under
 * DrasatorConfiguration.LOCATION. The root path returns index.html; a {db} path first opens and
 * closes a connection through the inherited openConnection, then returns webconsole.html. serve
 * answers 404 when the file is absent, and otherwise streams it through a FileChannel and the
 * exchange's sender, ending the exchange from the transfer callback.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.drasator.DrasatorConfiguration;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.HTTPProtocol;
import com.drasator.http.server.undertow.HttpServiceLoader;

import io.undertow.io.IoCallback;
import io.undertow.io.Sender;
import io.undertow.server.HttpServerExchange;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;

import javax.annotation.Nonnull;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Provides a simple file-based service that will return the {@code webconsole.html} for database requests. </p>
 *
 */
public final class WebConsoleService extends KernelHttpService implements HTTPProtocol {


	/**
	 * Serves fixed HTML files from the webconsole directory under the configured Drasator location.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(WebConsoleService.class);

	/**
	 * A relative path, joined to the configured location in the constructor.
	 */
	public static final String WEB_ROOT = "webconsole/stardogweb";

	private final File mContent;

	public WebConsoleService(final HttpServiceLoader.ServerContext theContext) {
		super(theContext);
		// This is resolved against DrasatorConfiguration.LOCATION when the service is constructed,
		// not for each request.
		mContent = new File(DrasatorConfiguration.LOCATION, WEB_ROOT);
	}


	@Nonnull
	@Override
	public String name() {
		return "Web Console";
	}

	@GET
	@Produces("text/html")
	public void rootConsole(HttpServerExchange theExchange) throws Exception {
		serve(theExchange, "index.html");
	}

	@GET
	@Produces("text/html")
	@Path("{db}")
	public void dbConsole(HttpServerExchange theExchange) throws Exception {
		// If openConnection throws, the exception leaves the handler and no HTML is sent.
		openConnection(theExchange).close(); // just validate the database access
		serve(theExchange, "webconsole.html");
	}

	private void serve(HttpServerExchange theExchange, String theFile) throws Exception {
		// theFile is one of the two fixed names passed by the handlers above.
		java.nio.file.Path aFile = mContent.toPath().resolve(theFile);

		if (!Files.exists(aFile)) {
			LOGGER.warn("Missing required root webconsole file {}", theFile);
			// A missing file is logged and answered with 404 and an empty body.
			theExchange.setStatusCode(404);
			theExchange.endExchange();
		}
		else {

			HttpServerExchanges.Responses.contentType(theExchange, MediaType.TEXT_HTML_TYPE);
			// The length comes from Files.size before any bytes are sent.
			HttpServerExchanges.Responses.contentLength(theExchange, Files.size(aFile));
			theExchange.setStatusCode(200);
			// The channel is not closed here because the transfer may finish later; the callback
			// closes it.
			final FileChannel aOpen = FileChannel.open(aFile);
			theExchange.getResponseSender()
			           .transferFrom(aOpen, new IoCallback() {
					           @Override
					           public void onComplete(HttpServerExchange exchange, Sender sender) {
						           try {
							           aOpen.close();
						           }
						           catch (IOException e) {
							           // a failure to close the file is ignored
						           }
						           exchange.endExchange();
					           }

					           @Override
					           public void onException(HttpServerExchange exchange, Sender sender, IOException exception) {
						           // Routing failures to onComplete closes the channel and ends
						           // the exchange on both paths.
						           onComplete(exchange, sender);
					           }
				           });
		}


	}
}
