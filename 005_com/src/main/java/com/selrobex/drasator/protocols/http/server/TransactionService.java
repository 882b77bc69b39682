/*
 * Serves HTTP endpoints for explicit transactions on a database. It lists open transactions,
 * begins one with a fresh or request-supplied id, commits or rolls one back, and adds, removes or
 * clears data inside one. Write handlers get ConnectionOptions from the inherited
 * readWriteConnection, connect, act, and close the connection before returning. Add, remove and
 * clear share processUpdate, which can also begin and commit in the same request. routes mounts
 * the SPARQL query and update services under a txid path variable, next to this class's own
 * annotated handlers.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.common.base.Options;
import com.selrobex.common.base.Streams;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.TxInfo;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.TransactionalConnectableRWConnection;
import com.selrobex.drasator.protocols.http.admin.TxInfoOptions;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.inject.Provider;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.server.undertow.HttpPath;
import com.drasator.http.server.undertow.HttpService;
import com.drasator.http.server.undertow.Route;
import com.drasator.http.server.undertow.jaxrs.ExtractRoutes;
import com.drasator.stark.Resource;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.undertow.server.HttpServerExchange;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Tag(
    name = "Transactions",
    description = "Transactional operations",
    extensions = @Extension(name = "x-tagGroup", properties = {
        @ExtensionProperty(name = "name", value = "Database")
    }))
public final class TransactionService extends KernelHttpService {

	private static final Logger LOGGER = LoggerFactory.getLogger(TransactionService.class);

	@FunctionalInterface
	private interface UpdateFunction {
		void run(final String db, final DatabaseConnection conn, final Optional<Resource> graph) throws IOException;
	}

	TransactionService(final Provider<Kernel> theKernelProvider) {
		super(theKernelProvider);
	}

	@Nonnull
	@Override
	public String name() {
		return "Transaction Service";
	}

	@Nonnull
	@Override
	public Iterable<Route> routes(@Nonnull final HttpPath thePath) {
		List<HttpService> aServices = Lists.newArrayList(
			new SPARQLProtocol(mKernel, Collections.emptySet()),
			new SPARQLUpdate(mKernel)
		);

		// The delegated SPARQL services get their routes under thePath plus a txid variable, while
		// this class's handlers are extracted against thePath itself.
		HttpPath aRoot = thePath.var("txid");

		// Returns a lazy Iterable: each iterator() call asks the services for their routes and
		// runs ExtractRoutes again, yielding the delegated routes first and then this class's
		// handlers.
		return () ->
			Iterators.concat(
				aServices.stream()
					.flatMap((aService) -> Streams.stream(aService.routes(aRoot)))
					.iterator(),

				ExtractRoutes.process(this, thePath)
					.iterator()
			);
	}

	@GET
	@Path("transaction")
	@Produces("application/json")
	@Operation(
		summary = "List all open transactions on a database",
		responses = {
			@ApiResponse(
				responseCode = "200",
				content = @Content(
					mediaType = "application/json",
					array = @ArraySchema(
						schema = @Schema(ref = "TRANSACTION")
					)
				)
			)
		}
	)
	public void listTransactions(final HttpServerExchange theExchange) {
		String aDb = ProtocolUtils.requiredParameter(theExchange, "db");

		Kernel aKernel = mKernel.get();

		// The database name comes from the required db parameter, and the kernel's open
		// transactions on it are serialized through TxInfoOptions into the JSON body.
		Collection<TxInfo> aTxInfos = aKernel.getTransactions(aDb);

		HttpServerExchanges.Responses.writeJSON(theExchange, new TxInfoOptions(aTxInfos).toJsonString());
	}

	@POST
	@Path("transaction/begin")
	@Produces(MediaType.TEXT_PLAIN)
	@Operation(
		summary = "Begin a transaction",
		responses = {
			@ApiResponse(
				responseCode = "200",
				content = @Content(
					mediaType = MediaType.TEXT_PLAIN,
					examples = @ExampleObject("067e6162-3b6f-4ae2-a171-2470b63dff00")
				)
			)
		},
		extensions = {
			@Extension(name = "x-sort-order", properties = {
				@ExtensionProperty(name = "group", value = "1"),
				@ExtensionProperty(name = "order", value = "1"),
			})
		}
	)
	public void begin(final HttpServerExchange theExchange) {
		// The id is generated here, so each POST to transaction/begin gets a new random UUID back.
		begin(theExchange, Optional.of(UUID.randomUUID()));
	}

	@POST
	@PUT
	@Path("transaction/begin/{txid}")
	@Produces(MediaType.TEXT_PLAIN)
	@Operation(
		summary = "Begin a transaction with specified txid",
		responses = {
			@ApiResponse(
				responseCode = "200",
				description = "Transaction begun",
				content = @Content(
					mediaType = MediaType.TEXT_PLAIN,
					examples = @ExampleObject("067e6162-3b6f-4ae2-a171-2470b63dff00")
				)
			)
		},
		extensions = {
			@Extension(name = "x-sort-order", properties = {
				@ExtensionProperty(name = "group", value = "1"),
				@ExtensionProperty(name = "order", value = "2"),
			})
		}
	)
	public void beginTx(final HttpServerExchange theExchange) {
		// An empty id makes the shared begin take the id out of the connection options built for
		// this request.
		begin(theExchange, Optional.empty());
	}

	@POST
	@Path("transaction/commit/{txid}")
	@Operation(
		summary = "Commit a transaction",
		responses = {
			@ApiResponse(
				responseCode = "200",
				description = "Commit successful",
				content = @Content(
					mediaType = MediaType.APPLICATION_JSON,
					schema = @Schema(ref = "COMMIT_RESULT")
				)
			)
		},
		extensions = {
			@Extension(name = "x-sort-order", properties = {
				@ExtensionProperty(name = "group", value = "1"),
				@ExtensionProperty(name = "order", value = "3")
			})
		}
	)
	public void commit(final HttpServerExchange theExchange) {
		// executeCommit writes the response, and try-with-resources closes the connection even
		// when the commit throws.
		try (DatabaseConnection aConn = readWriteConnection(theExchange).connect()) {
			ProtocolUtils.executeCommit(theExchange, aConn);
		}
	}

	@POST
	@Path("transaction/rollback/{txid}")
	@Operation(
		summary = "Rollback a transaction",
		responses = {
			@ApiResponse(
				responseCode = "200",
				ref = "EMPTY_SUCCESS"
			)
		},
		extensions = {
			@Extension(name = "x-sort-order", properties = {
				@ExtensionProperty(name = "group", value = "1"),
				@ExtensionProperty(name = "order", value = "4")
			})
		}
	)
	public void rollback(final HttpServerExchange theExchange) {
		try (DatabaseConnection aConn = readWriteConnection(theExchange).connect()) {
			aConn.rollback();
			HttpServerExchanges.Responses.sendOk(theExchange);
		}
	}

	@POST
	@Path("{txid}/add")
	@Consumes({
		MediaType.MULTIPART_FORM_DATA,
		MediaType.APPLICATION_JSON,
		"text/turtle",
		"application/x-turtle",
		"application/rdf+xml",
		"application/n-triples",
		MediaType.TEXT_PLAIN,
		"application/ld+json",
		"text/n3",
		"application/trig",
		"application/x-trig",
		"application/trix",
		"application/n-quads",
		"text/x-nquads",
		"application/x-binary-rdf",
		"application/rdf+json"
	})
	@Operation(
		summary = "Add data within a transaction",
		requestBody = @RequestBody(
			required = true,
			content = {
				@Content(
					mediaType = "text/turtle",
					examples = @ExampleObject(name = "GENERIC_TURTLE", ref = "GENERIC_TURTLE")
				),
				@Content(
					mediaType = "application/trig",
					examples = @ExampleObject(name = "GENERIC_TRIG", ref = "GENERIC_TRIG")
				),
				@Content(
					mediaType = "application/rdf+xml",
					examples = @ExampleObject(name = "GENERIC_RDFXML", ref = "GENERIC_RDFXML")
				),
				@Content(
					mediaType = "application/n-triples",
					examples = @ExampleObject(name = "GENERIC_NTRIPLES", ref = "GENERIC_NTRIPLES")
				),
				@Content(
					mediaType = "application/n-quads",
					examples = @ExampleObject(name = "GENERIC_NQUADS", ref = "GENERIC_NQUADS")
				),
				@Content(
					mediaType = "application/ld+json",
					schema = @Schema(
						ref = "GENERIC_JSONLD"
					)
				)
			}
		),
		parameters = {
			@Parameter(
				ref = "graph-uri"
			)
		},
		responses = {
			@ApiResponse(
				responseCode = "200",
				ref = "EMPTY_SUCCESS"
			)
		}
	)
	public void add(HttpServerExchange theExchange) {
		// The cast makes the call pick the BiConsumer overload of processUpdate, which parses the
		// request body into statement sources.
		processUpdate(theExchange, (BiConsumer<DatabaseConnection, StatementSource>) DatabaseConnection::add);
	}

	@POST
	@Path("{txid}/remove")
	@Consumes({
		MediaType.MULTIPART_FORM_DATA,
		MediaType.APPLICATION_JSON,
		"text/turtle",
		"application/x-turtle",
		"application/rdf+xml",
		"application/n-triples",
		MediaType.TEXT_PLAIN,
		"application/ld+json",
		"text/n3",
		"application/trig",
		"application/x-trig",
		"application/trix",
		"application/n-quads",
		"text/x-nquads",
		"application/x-binary-rdf",
		"application/rdf+json"
	})
	@Operation(
		summary = "Remove data within a transaction",
		requestBody = @RequestBody(
			required = true,
			content = {
				@Content(
					mediaType = "text/turtle",
					examples = @ExampleObject(name = "GENERIC_TURTLE", ref = "GENERIC_TURTLE")
				),
				@Content(
					mediaType = "application/trig",
					examples = @ExampleObject(name = "GENERIC_TRIG", ref = "GENERIC_TRIG")
				),
				@Content(
					mediaType = "application/rdf+xml",
					examples = @ExampleObject(name = "GENERIC_RDFXML", ref = "GENERIC_RDFXML")
				),
				@Content(
					mediaType = "application/n-triples",
					examples = @ExampleObject(name = "GENERIC_NTRIPLES", ref = "GENERIC_NTRIPLES")
				),
				@Content(
					mediaType = "application/n-quads",
					examples = @ExampleObject(name = "GENERIC_NQUADS", ref = "GENERIC_NQUADS")
				),
				@Content(
					mediaType = "application/ld+json",
					schema = @Schema(
						ref = "GENERIC_JSONLD"
					)
				)
			}
		),
		parameters = {
			@Parameter(
				ref = "graph-uri"
			)
		},
		responses = {
			@ApiResponse(
				responseCode = "200",
				ref = "EMPTY_SUCCESS"
			)
		}
	)
	public void remove(HttpServerExchange theExchange) {
		processUpdate(theExchange, (BiConsumer<DatabaseConnection, StatementSource>) DatabaseConnection::remove);
	}

	// Turns a per-source action into an UpdateFunction. Parser options for the database come from
	// the kernel, and the body is parsed with the graph-uri graph as default, or null when there
	// is none. Each resulting StatementSource is passed to theUpdater in stream order, all on the
	// same connection.
	private void processUpdate(HttpServerExchange theExchange, final BiConsumer<DatabaseConnection, StatementSource> theUpdater) {
		processUpdate(theExchange, (aDb, aConn, aGraph) -> {
			Options aOptions = ProtocolUtils.parserOptions(mKernel.get(), aDb);

			Stream<StatementSource> aSources = ProtocolUtils.parseBody(theExchange, aGraph.orElse(null), aOptions);

			aSources.forEach(theSource -> theUpdater.accept(aConn, theSource));
		});
	}

	@SuppressWarnings("resource")
	private void processUpdate(HttpServerExchange theExchange, final UpdateFunction theUpdateFunction) {
		String aDb = ProtocolUtils.requiredParameter(theExchange, "db");

		// Only presence counts, so ?begin or ?commit with any value, even an empty one, turns the
		// step on.
		boolean doBegin = HttpServerExchanges.Requests.parameter(theExchange, "begin").isPresent();
		boolean doCommit = HttpServerExchanges.Requests.parameter(theExchange, "commit").isPresent();

		ConnectionOptions aOptions = readWriteConnection(theExchange);

		UUID aTxId = null;
		// When this request also begins the transaction, its id is taken out of the options before
		// connecting and passed to begin below instead.
		if (doBegin) {
			aTxId = aOptions.remove(ConnectionContext.TX);
		}

		DatabaseConnection aConn = aOptions.connect();

		Optional<Resource> aGraph;
		// Until the next try owns the connection, a failure here must close it and rethrow. This
		// covers resolving graph-uri against the connection's namespaces and beginning the
		// transaction.
		try {
			aGraph = ProtocolUtils.parameterAsGraph(theExchange, "graph-uri", aConn.getNamespaces());

			if (doBegin) {
				aConn.begin(aTxId);
			}
		}
		catch (RuntimeException e) {
			aConn.close();
			throw e;
		}

		// The connection is not closed by try-with-resources, so the finally block must stay. Any
		// path that leaves this method from here on must pass through it.
		try {
			// When commit is requested, executeCommit sends the response in place of the plain OK,
			// so the request both updates and commits, e.g. POST {txid}/add?commit.
			theUpdateFunction.run(aDb, aConn, aGraph);

			if (doCommit) {
				ProtocolUtils.executeCommit(theExchange, aConn);
			}
			else {
				HttpServerExchanges.Responses.sendOk(theExchange);
			}
		}
		catch (Exception e) {
			ProtocolUtils.rollbackQuietly(aConn);

			if (e instanceof IOException) {
				throw new UncheckedIOException((IOException) e);
			}

			throw Throwables.propagate(e);
		}
		finally {
			aConn.close();
		}
	}

	@POST
	@Path("{txid}/clear")
	@Operation(
		summary = "Clear database within a transaction",
		parameters = {
			@Parameter(
				ref = "graph-uri"
			)
		},
		responses = {
			@ApiResponse(
				responseCode = "200",
				ref = "EMPTY_SUCCESS"
			)
		}
	)
	public void clear(HttpServerExchange theExchange) {
		processUpdate(theExchange, (aDb, aConn, aGraph) -> {
			// With graph-uri only that graph's statements are cleared, and without it clearAll
			// empties the whole database within the transaction.
			if (aGraph.isPresent()) {
				aConn.clearContext(aGraph.get());
			}
			else {
				aConn.clearAll();
			}
		});
	}

	@SuppressWarnings("resource")
	private void begin(HttpServerExchange theExchange, final Optional<UUID> theTxId) {
		ConnectionOptions aOptions = readWriteConnection(theExchange);

		// orElseGet removes the TX entry only when no id was supplied, so a generated id leaves
		// the options as readWriteConnection built them.
		UUID aTxId = theTxId.orElseGet(() -> aOptions.remove(ConnectionContext.TX));

		try (DatabaseConnection aConn = aOptions.connect()) {
			aConn.begin(aTxId);

			// Replies 200 text/plain with the id alone, e.g. 067e6162-3b6f-4ae2-a171-2470b63dff00,
			// which later requests pass as {txid}.
			HttpServerExchanges.Responses.contentType(theExchange, MediaType.TEXT_PLAIN_TYPE)
				.setStatusCode(200)
				.getResponseSender()
				.send(aTxId.toString());
		}
	}
}
