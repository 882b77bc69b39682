/*
 * Exposes database administration over HTTP through Undertow handlers routed by JAX-RS
 * annotations. Each handler reads path and query parameters, and for some a JSON or multipart
 * body, from the exchange. It hands the work to the Kernel fetched from the inherited provider
 * with get() on each call, then writes a JSON message back, or raw bytes or plain text for the
 * transaction-log routes. The handlers keep no state of their own beyond that provider. Failures
 * raised by the kernel or by parsing propagate out of the handler. Database creation is the
 * longest path: a multipart form is split into a JSON root part, an optional properties file and
 * uploaded data files, which are paired with named-graph contexts before the kernel builds the
 * database.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.common.base.DateTime;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Streams;
import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.common.view.Views;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.api.KernelAdminConnection;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.MetadataIO;
import com.selrobex.drasator.metadata.TextIO;
import com.selrobex.drasator.protocols.http.UrlUtil;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.server.UnknownDatabaseException;
import com.selrobex.drasator.util.backup.BackupOptions;
import com.google.common.base.Strings;
import com.google.common.io.MoreFiles;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.io.JSON;
import com.drasator.http.server.undertow.HttpService;
import com.drasator.http.server.undertow.RequestPriority;
import com.drasator.http.server.undertow.jaxrs.Priority;
import com.drasator.http.server.undertow.util.MultiPartParserDefinition;
import com.drasator.stark.Resource;
import com.drasator.stark.Values;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.form.FormData;
import io.undertow.server.handlers.form.FormDataParser;
import io.undertow.server.handlers.form.FormParserFactory;
import io.undertow.util.Headers;
import io.undertow.util.StatusCodes;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.nio.ByteOrder;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.apache.shiro.util.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST service that allows for administration of the databases within a server, such as creation, drop, online, offline, etc.
 *
 */
@Path ("admin")
@Tag(name = "DB Admin",
     description = "Database administration operations",
     extensions = {@Extension(name = "x-tagGroup", properties = {@ExtensionProperty(name = "name", value = "Database")})})
public final class AdminDatabaseService extends KernelHttpService implements HttpService {

	// Logs a failure before it is rethrown as DrasatorException, both where the UTF-8 decode in
	// restore fails and where an uploaded properties file cannot be read in createNewDatabase.
	private static final Logger LOGGER = LoggerFactory.getLogger(AdminDatabaseService.class);

	// Form field name of the multipart part carrying the JSON creation request; createNewDatabase
	// excludes it, together with PROPERTIES_FILE_PART, from the parts treated as data files.
	public static final String ROOT_PART = "root";
	// Form field name of an optional uploaded properties file whose entries are read into the new
	// database's metadata before the root part's options and dbname are applied.
	public static final String PROPERTIES_FILE_PART = "propertiesFile";

	// Guice injects a provider rather than a Kernel; the parent keeps it as mKernel and each
	// handler resolves it per request.
	@Inject
	AdminDatabaseService(final Provider<Kernel> theKernelProvider) {
		super(theKernelProvider);
	}

	@Override
	public String toString() {
		return name();
	}

	@Nonnull
	@Override
	public String name() {
		return "Database Admin Service";
	}

	// Restores a database from a backup location on the server. The required 'from' value is
	// URL-decoded. 'force' is false when absent, and any value other than a case-insensitive true
	// also gives false through Boolean.parseBoolean. A missing 'name' reaches the kernel as null.
	// The kernel's returned text is placed in the JSON message field.
	@PUT
	@Path("restore")
	@Produces({"application/json"})
	@Operation(
		summary = "Restore database",
		description = "Restore a database from backup",
		parameters = {
			@Parameter(name = "from",  in = ParameterIn.QUERY, required = true, schema = @Schema(type = "string"), description = "The location on the server of the backup"),
			@Parameter(name = "force", in = ParameterIn.QUERY, schema = @Schema(type = "boolean"), description = "Whether or not to overwrite an existing database with this backup"),
			@Parameter(name = "name",  in = ParameterIn.QUERY, schema = @Schema(type = "string"), description = "The name of the restored database, if different")
		},
		responses = {
			@ApiResponse(responseCode = "200", ref = "GENERIC_RESPONSE_MESSAGE")
		}
	)
	public void restore(final HttpServerExchange theExchange) {
		String aFrom = ProtocolUtils.requiredParameter(theExchange, "from");
			try {
				// Turns percent escapes into characters, e.g. a%20b becomes "a b"; URLDecoder also
				// turns a literal + into a space.
				aFrom = URLDecoder.decode(aFrom, "UTF-8");
			} catch (UnsupportedEncodingException aEx) {
				// UTF-8 must be supported by every Java platform, so this branch is not expected
				// to run; it is converted to an unchecked exception because the handler declares
				// no checked exceptions.
				LOGGER.error("UTF isn't supported", aEx);
				throw new DrasatorException("UTF isn't supported");
			}

		final boolean aForce = HttpServerExchanges.Requests.parameter(theExchange, "force")
		                                                   .map(Boolean::parseBoolean)
		                                                   .orElse(false);

		final String aName = HttpServerExchanges.Requests.parameter(theExchange, "name").orElse(null);

		final String aOut = mKernel.get().restore(aFrom, aForce, aName);

		HttpServerExchanges.Responses.writeJSON(theExchange, "{\"message\" : \"%s\"}", aOut);
	}

	// Restores every backup found under the 'from' location, which is wrapped in a File. Unlike
	// restore, the value is used as read, without a further URL decode. The reply is built with
	// String.format before being written.
	@SuppressWarnings("javadoc")
	@PUT
	@Path("restore_all")
	@Produces({"application/json"})
	@Operation(
		summary = "Restore multiple databases",
		description = "Restore multiple databases from backup",
		parameters = @Parameter(name = "from", in = ParameterIn.QUERY, required = true, schema = @Schema(type = "string"), description = "The location on the server of the backups"),
		responses = {
			@ApiResponse(responseCode = "200", ref = "GENERIC_RESPONSE_MESSAGE")
		}
	)
	public void restoreAll(final HttpServerExchange theExchange) {
		String aFrom = ProtocolUtils.requiredParameter(theExchange, "from");

		final String aOut = mKernel.get().restoreAll(new File(aFrom));

		HttpServerExchanges.Responses.writeJSON(theExchange, String.format("{\"message\" : \"%s\"}", aOut));
	}

	// Backs up one database. 'to' is optional: when present it is decoded through UrlUtil, and
	// when absent an empty Optional is passed on. The repair, partial and index-order settings go
	// through ProtocolUtils.parseOption into a fresh Options. TextIO converts each from request
	// text to Boolean or IndexOrder.
	@SuppressWarnings("javadoc")
	@PUT
	@Path("databases/{db}/backup")
	@Produces({"application/json"})
	@Operation(
		summary = "Backup a database",
		description = "Create a backup of a database on the server",
		parameters = @Parameter(name = "to", in = ParameterIn.QUERY, schema = @Schema(type = "string"), description = "File location on the server to which to save the backup (defaults to $DRASATOR_HOME/.backup)"),
		responses = {
			@ApiResponse(responseCode = "200", ref = "GENERIC_RESPONSE_MESSAGE")
		}
	)
	public void backup(final HttpServerExchange theExchange) {
		final String aDb = ProtocolUtils.requiredParameter(theExchange, "db");

		final Optional<String> aTo = HttpServerExchanges.Requests.parameter(theExchange, "to").map(UrlUtil::decodeUrl);

		Options aOptions = Options.create();

		ProtocolUtils.parseOption(theExchange, BackupOptions.REPAIR, TextIO.forClass(Boolean.class), aOptions);
		ProtocolUtils.parseOption(theExchange, BackupOptions.PARTIAL, TextIO.forClass(Boolean.class), aOptions);
		ProtocolUtils.parseOption(theExchange, BackupOptions.INDEX_ORDER, TextIO.forClass(IndexOrder.class), aOptions);

		final String msg = mKernel.get().backup(aDb, aTo, aOptions);

		HttpServerExchanges.Responses.writeJSON(theExchange, "{\"message\" : \"%s\"}", msg);
	}

	// Backs up all databases, either to the trimmed 'to' location or, without one, through the
	// kernel's no-argument overload. The value is neither URL-decoded nor checked for blank, so a
	// value of only spaces trims to an empty string and is still passed to the kernel.
	@SuppressWarnings("javadoc")
	@PUT
	@Path("databases/backup_all")
	@Produces({"application/json"})
	@Operation(
		summary = "Backup all databases",
		description = "Create a backup of all databases on the server",
		parameters = @Parameter(name = "to", in = ParameterIn.QUERY, schema = @Schema(type = "string"), description = "File location on the server to which to save the backups (defaults to $DRASATOR_HOME/.backup)"),
		responses = {
			@ApiResponse(responseCode = "200", ref = "GENERIC_RESPONSE_MESSAGE")
		}
	)
	public void backupAll(final HttpServerExchange theExchange) {
		final Optional<String> aTo = HttpServerExchanges.Requests.parameter(theExchange, "to");

		String msg;
		if (aTo.isPresent()) {
			final String aToBackup = aTo.get();
			msg = mKernel.get().backupAll(aToBackup.trim());
		} else {
			msg = mKernel.get().backupAll();
		}

		HttpServerExchanges.Responses.writeJSON(theExchange, String.format("{\"message\" : \"%s\"}", msg));
	}

	// Runs the kernel's verification on the named database and returns its result text as the JSON
	// message.
	@POST
	@Path("databases/{db}/verify")
	@Produces({"application/json"})
	public void verify(final HttpServerExchange theExchange) {
		final String aDb = ProtocolUtils.requiredParameter(theExchange, "db");

		final String aResult = mKernel.get().verify(aDb);

		HttpServerExchanges.Responses.writeJSON(theExchange, "{\"message\" : \"%s\"}", aResult);
	}

	// Asks the kernel to repair the named database and returns the kernel's text as the JSON
	// message.
	@SuppressWarnings("javadoc")
	@POST
	@Path("databases/{db}/repair")
	@Produces({"application/json"})
	@Operation(
		summary = "Repair database",
		description = "Attempt to recover a corrupted database",
		responses = {
			@ApiResponse(responseCode = "200", ref = "GENERIC_RESPONSE_MESSAGE")
		}
	)
	public void repair(final HttpServerExchange theExchange) {
		final String aDb = ProtocolUtils.requiredParameter(theExchange, "db");

		final String msg = mKernel.get().repair(aDb);

		HttpServerExchanges.Responses.writeJSON(theExchange, "{\"message\" : \"%s\"}", msg);
	}

	// Takes a database offline, waiting up to a timeout in milliseconds, at ADMIN request
	// priority. With no body the default DatabaseOptions.DEFAULT_OFFLINE_TIMEOUT is used. A body
	// must be a JSON object holding a timeout field, otherwise 400 is written and the kernel is
	// not called. For example, {"timeout": 5000} leads to offline(db, 5000, MILLISECONDS).
	@SuppressWarnings("javadoc")
	@PUT
	@Path("databases/{db}/offline")
	@Produces({"application/json"})
	@Priority(RequestPriority.ADMIN)
	@Operation(
		summary = "Offline database",
		description = "Take a database offline",
		requestBody = @RequestBody(ref = "DB_OFFLINE_ONLINE"),
		responses = {
			@ApiResponse(responseCode = "200", ref = "GENERIC_RESPONSE_MESSAGE"),
			@ApiResponse(responseCode = "400", ref = "MALFORMED_REQUEST_400")
		}
	)
	public void offline(final HttpServerExchange theExchange) {
		final String aDb = ProtocolUtils.requiredParameter(theExchange, "db");

		long aTimeout = DatabaseOptions.DEFAULT_OFFLINE_TIMEOUT;

		// An absent Content-Length counts as 0, so a body sent without that header is not read and
		// the default timeout applies.
		if (HttpServerExchanges.Requests.contentLength(theExchange).orElse(0L) > 0) {
			JsonElement aJSON = JSON.parse(HttpServerExchanges.Requests.toString(theExchange));
			if (!(aJSON instanceof JsonObject)) {
				theExchange.setStatusCode(StatusCodes.BAD_REQUEST);
				HttpServerExchanges.Responses.writeJSON(theExchange, "{ \"message\" : \"JsonObject expected\"}");
				return;
			}

			JsonObject aObject = (JsonObject) aJSON;
			if (!aObject.has("timeout")) {
				theExchange.setStatusCode(StatusCodes.BAD_REQUEST);
				HttpServerExchanges.Responses.writeJSON(theExchange, "{ \"message\" : \"Missing required field \\\"timeout\\\"\"}");
				return;
			}

			// A timeout that is not a number makes Gson throw an unchecked exception here instead
			// of producing a 400 reply.
			aTimeout = aObject.get("timeout").getAsLong();
		}

		String aResult = mKernel.get().offline(aDb, aTimeout, TimeUnit.MILLISECONDS);

		HttpServerExchanges.Responses.writeJSON(theExchange, "{ \"message\" : \"" + aResult + "\" }");
	}

	// Brings a database online at ADMIN priority. The request body named in the API description is
	// not read; the reply only names the database.
	@SuppressWarnings("javadoc")
	@PUT
	@Path("databases/{db}/online")
	@Produces({"application/json"})
	@Priority(RequestPriority.ADMIN)
	@Operation(
		summary = "Online database",
		description = "Bring a database online",
		requestBody = @RequestBody(ref = "DB_OFFLINE_ONLINE"),
		responses = {
			@ApiResponse(responseCode = "200", ref = "GENERIC_RESPONSE_MESSAGE")
		}
	)
	public void online(final HttpServerExchange theExchange) {
		final String aDb = ProtocolUtils.requiredParameter(theExchange, "db");

		mKernel.get().online(aDb);

		HttpServerExchanges.Responses.writeJSON(theExchange, "{ \"message\" : \"The database '%s' was successfully brought online\" }", aDb);
	}

	// Optimizes a database. A JSON body is mapped onto Metadata by Gson and used as the options.
	// With no body, the database's current options from getAllOptions are passed instead. A JSON
	// message is written even though no @Produces is declared.
	@PUT
	@Path("databases/{db}/optimize")
	@Operation(
		summary = "Optimize database",
		description = "Optimize a database",
		requestBody = @RequestBody(
			description = "Configuration parameters",
			content = @Content(mediaType = "application/json")
		),
		responses = {
			@ApiResponse(responseCode = "200", ref = "GENERIC_RESPONSE_MESSAGE"),
			@ApiResponse(responseCode = "400", ref = "MALFORMED_REQUEST_400")
		}
	)
	public void optimize(final HttpServerExchange theExchange) {
		final String aDb = ProtocolUtils.requiredParameter(theExchange, "db");

		final Metadata aOptions;
		if (HttpServerExchanges.Requests.contentLength(theExchange).orElse(0L) > 0) {
			final JsonElement aElem = JSON.parse(HttpServerExchanges.Requests.toString(theExchange));
			aOptions = JSON.GSON.fromJson(aElem, Metadata.class);
		} else {
			aOptions = mKernel.get().getAllOptions(aDb);
		}

		mKernel.get().optimize(aDb, aOptions);

		HttpServerExchanges.Responses.writeJSON(theExchange, "{ \"message\" : \"%s was successfully optimized.\" }", aDb);
	}

	// Copies the database to the name given by the required 'to' parameter. The API description
	// says the source must be offline, but no offline check is made in this handler.
	@PUT
	@Path("databases/{db}/copy")
	@Produces({"application/json"})
	@Operation(
		summary = "Copy database",
		description = "Copy the (offline) database to a new database named by the parameter 'to'",
		responses = {
			@ApiResponse(responseCode = "200", ref = "GENERIC_RESPONSE_MESSAGE")
		}
	)
	public void copyDatabase(final HttpServerExchange theExchange) {
		final String aDb = ProtocolUtils.requiredParameter(theExchange, "db");
		final String aTarget = ProtocolUtils.requiredParameter(theExchange, "to");

		mKernel.get().copy(aDb, aTarget);

		HttpServerExchanges.Responses.writeJSON(theExchange, "{ \"message\" : \"The database '%s' was successfully copied to '%s'.\" }", aDb, aTarget);
	}

	// Renames by copying to 'to' and then dropping the source, as two separate kernel calls. If
	// copy throws, drop is never reached and the source is kept. If drop throws after a successful
	// copy, both databases exist.
	@PUT
	@Path("databases/{db}/rename")
	@Produces({"application/json"})
	@Operation(
		summary = "Rename database",
		description = "Rename the (offline) database to the name given by the parameter 'to': it is copied, then dropped",
		responses = {
			@ApiResponse(responseCode = "200", ref = "GENERIC_RESPONSE_MESSAGE")
		}
	)
	public void renameDatabase(final HttpServerExchange theExchange) {
		final String aDb = ProtocolUtils.requiredParameter(theExchange, "db");
		final String aTarget = ProtocolUtils.requiredParameter(theExchange, "to");

		mKernel.get().copy(aDb, aTarget);
		mKernel.get().drop(aDb);

		HttpServerExchanges.Responses.writeJSON(theExchange, "{ \"message\" : \"The database '%s' was renamed to '%s'.\" }", aDb, aTarget);
	}

	// Streams the on-disk transaction log as raw bytes. Each of the four range bounds is null when
	// absent: from and to are transaction UUIDs, from_date and to_date are ISO-8601 instants. A
	// malformed UUID throws IllegalArgumentException, and a malformed instant throws
	// DateTimeParseException, before any output is written.
	@GET
	@Path("databases/{db}/txlog")
	@Produces({"application/octet-stream"})
	@Operation(
		summary = "Transaction log",
		description = "The database's transaction log, as written on disk, over the range of transactions or times if given",
		parameters = {
			@Parameter(name = "from", in = ParameterIn.QUERY, schema = @Schema(type = "string"), description = "The id of the range's first transaction"),
			@Parameter(name = "to", in = ParameterIn.QUERY, schema = @Schema(type = "string"), description = "The id of the range's last transaction"),
			@Parameter(name = "from_date", in = ParameterIn.QUERY, schema = @Schema(type = "string"), description = "The range's start time (ISO-8601)"),
			@Parameter(name = "to_date", in = ParameterIn.QUERY, schema = @Schema(type = "string"), description = "The range's end time (ISO-8601)")
		},
		responses = {
			@ApiResponse(responseCode = "200", description = "The transaction log")
		}
	)
	public void transactionLog(final HttpServerExchange theExchange) throws IOException {
		final AdminConnection.TxLogRange aRange = AdminConnection.TxLogRange.builder()
			.start(HttpServerExchanges.Requests.parameter(theExchange, "from").map(UUID::fromString).orElse(null))
			.end(HttpServerExchanges.Requests.parameter(theExchange, "to").map(UUID::fromString).orElse(null))
			.startDate(HttpServerExchanges.Requests.parameter(theExchange, "from_date").map(Instant::parse).orElse(null))
			.endDate(HttpServerExchanges.Requests.parameter(theExchange, "to_date").map(Instant::parse).orElse(null))
			.build();

		// Blocking mode lets the callback copy the log synchronously to the exchange's
		// OutputStream. The content type must be set before the first byte is written, because
		// headers cannot change once the response has started.
		theExchange.startBlocking();
		theExchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/octet-stream");
		// The admin connection is built around the Shiro subject bound to the current thread, with
		// empty options and an empty view set; the callback receives the log and transfers it
		// straight into the response.
		new KernelAdminConnection(mKernel.get(), ThreadContext.getSubject(), Options.empty(), Views.of(Collections.emptySet()))
			.transactionLog(ProtocolUtils.requiredParameter(theExchange, "db"), aRange, theLog -> theLog.transferTo(theExchange.getOutputStream()));
		// Ends the exchange once the callback has returned, completing the streamed response.
		theExchange.endExchange();
	}

	// Replays a transaction log uploaded as the request body and returns the resulting text as
	// plain text through sendOk. The body is first spooled to a temporary file because the admin
	// connection takes a Path. 'validate' is false when absent and is parsed with
	// Boolean.parseBoolean.
	@POST
	@Path("databases/{db}/txlog")
	@Produces({"text/plain"})
	@Operation(
		summary = "Replay transaction log",
		description = "Replays the transaction log sent as the body into the database, with 'validate' once it holds the database's last committed transaction",
		responses = {
			@ApiResponse(responseCode = "200", description = "What was replayed")
		}
	)
	public void replayTransactionLog(final HttpServerExchange theExchange) throws IOException {
		final String aDb = ProtocolUtils.requiredParameter(theExchange, "db");
		final boolean aValidate = HttpServerExchanges.Requests.parameter(theExchange, "validate").map(Boolean::parseBoolean).orElse(false);

		// The temp file is created before the try block, so a failed creation leaves nothing to
		// delete. Once created, the file is removed in finally whether the replay succeeds or
		// throws.
		final java.nio.file.Path aLog = Files.createTempFile("txlog", ".log");
		try {
			theExchange.startBlocking();
			// REPLACE_EXISTING is needed because createTempFile has already created the empty
			// file, and Files.copy would otherwise fail with FileAlreadyExistsException.
			Files.copy(theExchange.getInputStream(), aLog, StandardCopyOption.REPLACE_EXISTING);

			// the embedded admin connection replays the log as the requesting user
			final String aMessage = new KernelAdminConnection(mKernel.get(), ThreadContext.getSubject(), Options.empty(),
			                                                     Views.of(Collections.emptySet()))
				.replayTransactionLog(aDb, aLog, aValidate);
			HttpServerExchanges.Responses.sendOk(theExchange, aMessage);
		}
		finally {
			Files.deleteIfExists(aLog);
		}
	}

	// Drops the named database through the kernel and confirms by name. Failures, such as an
	// unknown database, propagate from the kernel.
	@DELETE
	@Path("databases/{db}")
	@Produces({"application/json"})
	@Operation(
		summary = "Drop database",
		description = "Delete the database",
		responses = {
			@ApiResponse(responseCode = "200", ref = "GENERIC_RESPONSE_MESSAGE")
		}
	)
	public void dropDatabase(final HttpServerExchange theExchange) {
		final String aDb = ProtocolUtils.requiredParameter(theExchange, "db");

		mKernel.get().drop(aDb);

		HttpServerExchanges.Responses.writeJSON(theExchange, "{ \"message\" : \"The database '%s' was successfully dropped.\" }", aDb);
	}

	// Returns an object whose databases array holds one JSON string per name, in the order list()
	// returns them. For example, two databases a and b give {"databases":["a","b"]}.
	@GET
	@Path("databases")
	@Produces({"application/json"})
	@Priority(RequestPriority.ADMIN)
	@Operation(
		summary = "List databases",
		description = "List all the databases in the server",
		responses = {
			@ApiResponse(
				responseCode = "200",
				content = @Content(
					mediaType = "application/json",
					schema = @Schema( ref = "DATABASE_LIST")
				)
			)
		}
	)
	public void listDatabases(final HttpServerExchange theExchange) {
		final JsonArray aDbs = new JsonArray();
		mKernel.get().list().stream()
			.map(JsonPrimitive::new)
			.forEach(aDbs::add);

		final JsonObject aObj = new JsonObject();

		aObj.add("databases", aDbs);

		HttpServerExchanges.Responses.writeJSON(theExchange, aObj);
	}

	// Describes one configuration property for clients as a JSON object. It holds the name, the
	// simple type name, flags for server scope and writability, the category, the label and the
	// description. When the property has possible values, type is replaced by Enum and the values
	// are listed as strings. A defaultValue is added only when the property default, or failing
	// that the system default, is non-null.
	private JsonObject javascriptify(ConfigProperty<?> theConfigProperty) {
		JsonObject aSubObject = new JsonObject();
		aSubObject.addProperty("name", theConfigProperty.getName());
		final Class<?> aType = theConfigProperty.getType();
		// First set to the simple class name, e.g. Integer. It is overwritten below with Enum when
		// possible values exist, because Gson's addProperty on an existing key replaces that key's
		// value.
		aSubObject.addProperty("type", aType.getSimpleName());
		aSubObject.addProperty("server", theConfigProperty.isServer());
		aSubObject.addProperty("mutable", theConfigProperty.isWritable());
		aSubObject.addProperty("mutableWhenOnline", theConfigProperty.isWritableOnline());
		aSubObject.addProperty("category", theConfigProperty.getCategory());
		aSubObject.addProperty("label", theConfigProperty.getLabel());
		aSubObject.addProperty("description", theConfigProperty.getDescription());

		if (!theConfigProperty.getPossibleValues().isEmpty()) {
			final JsonArray aPossibleTypes = new JsonArray();
			theConfigProperty.getPossibleValues()
				.stream()
				.map(Object::toString)
				.forEach(aPossibleTypes::add);
			aSubObject.addProperty("type", "Enum");
			aSubObject.add("possibleValues", aPossibleTypes);
		}
		// The property's own default takes precedence over the system default. Only when both are
		// null is defaultValue left out.
		Optional
			.ofNullable(theConfigProperty.getDefaultValue() != null
				? theConfigProperty.getDefaultValue()
				: theConfigProperty.getSystemDefaultValue())
			.ifPresent(theDefaultValue -> {
				// The branch is chosen by the declared type rather than the value's runtime class.
				// For example, an Integer property with default 10 is written as the number 10,
				// not the string "10".
				if (Number.class.isAssignableFrom(aType)) {
					aSubObject.addProperty("defaultValue", (Number) theDefaultValue);
				}
				else if (Boolean.class.isAssignableFrom(aType)) {
					aSubObject.addProperty("defaultValue", (Boolean) theDefaultValue);
				}
				else if (theConfigProperty.getCollectionType() != null) {
					final JsonArray aValues = new JsonArray();
					((Collection<?>) theDefaultValue).forEach( it -> aValues.add(it.toString()) );
					aSubObject.add("defaultValue", aValues);
				}
				else {
					// Any other type, including enums, falls back to its toString form.
					aSubObject.addProperty("defaultValue", theDefaultValue.toString());
				}
			});
		return aSubObject;
	}

	// Lists every configuration meta property that is readable or creatable and has a non-empty
	// category, keyed by name and described by javascriptify. Properties without a category are
	// left out. Gson's JsonObject keeps insertion order, so sorting by toString fixes the key
	// order in the response.
	@SuppressWarnings("rawtypes")
	@GET
	@Path("config_properties")
	@Produces({"application/json"})
	@Operation(
		summary = "Get all metadata properties",
		description = "Get information on all database metadata properties, including description and example values",
		responses = {
			@ApiResponse(
				responseCode = "200",
				description = "JSON object detailing all metadata options",
				content = @Content(
					mediaType = "application/json",
					schema = @Schema(ref = "JSON_CONFIG_PROPERTIES")
				)
			)
		}
	)
	public void getAllMetaProperties(final HttpServerExchange theExchange) {
		final JsonObject aReturnVal = new JsonObject();
		Streams.stream(MetaProperties.configProperties(MetaProperties.allProperties()))
			.filter(p -> p.isReadable() || p.isCreatable())
			.filter(it -> !Strings.isNullOrEmpty(it.getCategory()))
			.sorted(Comparator.comparing(MetaProperty::toString))
			.forEach(it -> aReturnVal.add(it.getName(), javascriptify(it)));
		HttpServerExchanges.Responses.writeJSON(theExchange, aReturnVal);
	}

	// Returns server configuration values serialized as Metadata, at ADMIN priority, after a Shiro
	// READ check on DBMS_ADMIN. Each 'name' parameter selects one property; with none, every
	// property name in the configuration is used. Names with no value are skipped silently. For
	// example, ?name=a&name=b where only a is set returns just a.
	@GET
	@Path("properties")
	@Produces({"application/json"})
	@Priority(RequestPriority.ADMIN)
	@Operation(
		summary = "Get server properties",
		description = "Get the value of any set server-level properties",
		parameters = @Parameter(name = "name", in = ParameterIn.QUERY, description = "Specific names of server properties to retrieve (multiple params can be specified)"),
		responses = {
			@ApiResponse(
				responseCode = "200",
				description = "JSON object detailing all server properties",
				content = @Content(mediaType = "application/json")
			)
		}
	)
	@SuppressWarnings("rawtypes")
	public void getProperty(final HttpServerExchange theExchange) {

		ShiroUtils.require(ActionType.READ, CoreResourceType.DBMS_ADMIN, "set-property");

		Collection<String> aProperties = HttpServerExchanges.Requests.parameters(theExchange, "name");

		Kernel aKernel = mKernel.get();

		final DrasatorConfiguration theConfig = aKernel.getConfiguration();

		if (aProperties.isEmpty()) {
			aProperties = theConfig.asProperties().stringPropertyNames();
		}

		Metadata aMeta = Metadata.create();

		for (String aProperty : aProperties) {
			final Object aConfig = theConfig.getProperty(aProperty);
			if (aConfig != null) {
				// Builds an ad hoc config MetaProperty for the name, marked temporary, to serve as
				// the key for the value in the Metadata.
				aMeta.set(MetaProperty.config(aProperty, aConfig).temporary().build(), aConfig);
			}
		}

		HttpServerExchanges.Responses.writeJSON(theExchange, JSON.GSON.toJson(aMeta));
	}

	// Sets server properties from a flat JSON object. Gson reads every value into a String, so
	// {"logging.access.enabled": true} arrives as "true", while a nested object fails to parse.
	// Entries are applied one at a time in map order. If one throws, the earlier ones stay set and
	// the later ones are not applied.
	@SuppressWarnings("javadoc")
	@POST
	@Path("properties")
	@Consumes({"application/json"})
	@Produces({"application/json"})
	@Priority(RequestPriority.ADMIN)
	@Operation(
		summary = "Set server properties",
		description = "Set the value of specific server properties",
		requestBody = @RequestBody(
			required = true,
			description = "A JSON object with keys and values equal to the desired server properties",
			content = @Content(
				mediaType = "application/json",
				examples = @ExampleObject(value = "{\n  \"query.plan.reuse\": \"ALWAYS\",\n  \"logging.access.enabled\": true\n}")
			)
		),
		responses = {
			@ApiResponse(responseCode = "200", description = "Server properties set", ref = "GENERIC_RESPONSE_MESSAGE")
		}
	)
	public void setProperty(final HttpServerExchange theExchange) {
		final String aPayload = HttpServerExchanges.Requests.toString(theExchange);
		JsonElement aElem = JSON.parse(aPayload);

		Type aType = new TypeToken<Map<String, String>>() {}.getType();

		Map<String, String> aNvPair = JSON.GSON.fromJson(aElem, aType);

		final Kernel aKernel = mKernel.get();
		for (Map.Entry<String, String> entry : aNvPair.entrySet()) {
			aKernel.setConfigurationProperty(entry.getKey(), entry.getValue());
		}
		HttpServerExchanges.Responses.writeJSON(theExchange, String.format("{ \"message\" : \"The server property(s) were successfully set.\" } "));
	}

	// Returns the value of every meta property that is not server-level for the database,
	// serialized as Metadata JSON. Server-scoped properties are filtered out before the kernel is
	// asked.
	@GET
	@Path("databases/{db}/options")
	@Produces({"application/json"})
	@Priority(RequestPriority.ADMIN)
	@Operation(
		summary = "Get all DB options",
		description = "Get the value of every metadata option for a database",
		responses = {
			@ApiResponse(
				responseCode = "200",
				description = "JSON object detailing all database metadata",
				content = @Content(mediaType = "application/json")
			)
		}
	)
	public void getAllOptions(final HttpServerExchange theExchange) {
		final String aDb = ProtocolUtils.requiredParameter(theExchange, "db");

		Kernel aKernel = mKernel.get();
		final Metadata aMeta = aKernel.getOptions(aDb,
			StreamSupport.stream(MetaProperties.allProperties().spliterator(), false)
				.filter(p -> !p.isServer())
				.collect(Collectors.toSet()));
		HttpServerExchanges.Responses.writeJSON(theExchange, JSON.GSON.toJson(aMeta));
	}

	// Although mapped to PUT, this handler only reads options. The body's keys name the options
	// and its values are ignored. Names that MetaProperties.get does not know (a null result) and
	// server-level properties are dropped silently. For example, {"spatial.result.limit": null,
	// "bogus": 1} queries only spatial.result.limit. A body that is not an object yields 400.
	@SuppressWarnings("javadoc")
	@PUT
	@Path("databases/{db}/options")
	@Produces({"application/json"})
	@Priority(RequestPriority.ADMIN)
	@Operation(
		summary = "Get DB options",
		description = "Get the value of specific metadata options for a database",
		requestBody = @RequestBody(
			required = true,
			content = @Content(
				mediaType = "application/json",
				examples = @ExampleObject(value = "{\n  \"spatial.result.limit\": null,\n  \"query.all.graphs\": null\n}")
			)
		),
		responses = {
			@ApiResponse(
				responseCode = "200",
				content = @Content(
					mediaType = "application/json",
					examples = @ExampleObject(value = "{\n  \"spatial.result.limit\": 10000,\n  \"query.all.graphs\": true\n}")
				)
			)
		}
	)
	public void getOptions(final HttpServerExchange theExchange) {
		final String aDb = ProtocolUtils.requiredParameter(theExchange, "db");

		final JsonElement aJSON = JSON.parse(HttpServerExchanges.Requests.toString(theExchange));

		if (!(aJSON instanceof JsonObject)) {
			theExchange.setStatusCode(StatusCodes.BAD_REQUEST);
			HttpServerExchanges.Responses.writeJSON(theExchange, "{ \"message\" : \"JsonObject expected\"}");
			return;
		}

		final Set<MetaProperty<?>> aOptions = ((JsonObject) aJSON).entrySet()
			.stream()
			.map(Map.Entry::getKey)
			.map(MetaProperties::get)
			.filter(Objects::nonNull)
			.filter(p -> !p.isServer())
			.collect(Collectors.toSet());

		Kernel aKernel = mKernel.get();

		final Metadata aMeta = aKernel.getOptions(aDb, aOptions);

		HttpServerExchanges.Responses.writeJSON(theExchange, JSON.GSON.toJson(aMeta));
	}

	// Sets database options from a JSON object deserialized into Metadata. The database's
	// existence is checked against the kernel's list only after parsing, so a malformed body fails
	// first. Each property is then set separately, and a failure part-way leaves the earlier
	// options applied.
	@POST
	@Path("databases/{db}/options")
	@Consumes({"application/json"})
	@Produces({"application/json"})
	@Priority(RequestPriority.ADMIN)
	@Operation(
		summary = "Set DB options",
		description = "Set the value of specific metadata options for a database",
		requestBody = @RequestBody(
			required = true,
			description = "A JSON object with keys and values equal to the desired metadata options",
			content = @Content(
				mediaType = "application/json",
				examples = @ExampleObject(value = "{\n  \"spatial.result.limit\": 10000,\n  \"query.all.graphs\": true\n}")
			)
		),
		responses = {
			@ApiResponse(responseCode = "200", description = "Database options set", ref = "GENERIC_RESPONSE_MESSAGE")
		}
	)
	public void setOption(final HttpServerExchange theExchange) {
		final String aDb = ProtocolUtils.requiredParameter(theExchange, "db");

		final String aPayload = HttpServerExchanges.Requests.toString(theExchange);
		JsonElement aElem = JSON.parse(aPayload);

		Metadata aMeta = JSON.GSON.fromJson(aElem, Metadata.class);

		Kernel aKernel = mKernel.get();

		if (! aKernel.list().contains(aDb)) {
			throw UnknownDatabaseException.create(aDb);
		}

		aMeta.forEach(aProp-> aKernel.setOption(aDb, aProp, aMeta.get(aProp)));

		HttpServerExchanges.Responses.writeJSON(theExchange, String.format("{ \"message\" : \"The option(s) for the database '%s' were successfully set.\" } ", aDb));
	}

	// Creates a database and replies 201 with the kernel's message. Multipart parts other than
	// root and propertiesFile must be uploaded files and become data files. The propertiesFile
	// part seeds the metadata. The JSON root part can set copyToServer, options, dbname and a
	// files list that pairs each filename with an optional named-graph context. A request whose
	// Content-Type is exactly application/json supplies only options.
	@POST
	@Path("databases")
	@Consumes("multipart/form-data")
	@Produces({"application/json"})
	@Operation(
		summary = "Create database",
		description = "Add a new database to the server, optionally with RDF bulk-loaded",
		requestBody = @RequestBody(
			description = "A multipart request with a JSON root element and optionally RDF file contents",
			content = @Content(
				mediaType = "multipart/form-data",
				schema = @Schema(ref = "DB_CREATE")
			)
		),
		responses = {
			@ApiResponse(responseCode = "201", description = "Database created"),
			@ApiResponse(responseCode = "400", description = "Invalid or malformed request body")
		}
	)
	public void createNewDatabase(final HttpServerExchange theExchange) throws IOException {
		final Metadata aMeta = Metadata.create();
		Map<java.nio.file.Path, Resource> aGraphs = new HashMap<>();
		List<java.nio.file.Path> aFiles = new LinkedList<>();
		boolean aCopyToServer = false;

		MultiPartParserDefinition aMultiPartParserDefinition = new MultiPartParserDefinition();

			// builder(false) registers none of Undertow's default parsers, so the multipart
			// definition is the only one.
			FormDataParser aParser = FormParserFactory
				.builder(false)
				.addParser(aMultiPartParserDefinition)
				.build()
				.createParser(theExchange);


		// createParser returns null when the Content-Type matches no registered parser, so a
		// non-multipart request skips all form handling.
		if (aParser != null) {
			// parseBlocking needs the exchange to be in blocking mode.
			theExchange.startBlocking();
			FormData aData = aParser.parseBlocking();

			// Iterates over field names and checks only the first value of each, so extra parts
			// repeated under one name are ignored.
			aData.forEach(( aElem) -> {
				if (!ROOT_PART.equals(aElem) && !PROPERTIES_FILE_PART.equals(aElem)) {
					if (! aData.getFirst(aElem).isFile()) {
						throw new IllegalArgumentException("Not a file: " + aData.getFirst(aElem).getValue());
					}

					// The path is where the upload was stored on the server while the form was
					// parsed.
					aFiles.add(aData.getFirst(aElem).getPath());
				}
			});

			FormData.FormValue aPropertiesFile = aData.getFirst(PROPERTIES_FILE_PART);

			if (aPropertiesFile != null) {
				if (! aPropertiesFile.isFile()) {
					throw new IllegalArgumentException("Not a properties file: " + aPropertiesFile.getValue());
				}

				final java.nio.file.Path aPropertiesFilePath = aPropertiesFile.getPath();

				try (InputStream aPropertiesFileStream = Files.newInputStream(aPropertiesFilePath)) {
					MetadataIO.readProperties(aMeta, aPropertiesFileStream);
				}
				catch (IOException aException) {
					final String aMessage = String.format("Could not read properties file %s", aPropertiesFilePath.toString());

					LOGGER.error(aMessage, aException);

					throw new DrasatorException(aMessage);
				}
			}

			final Deque<FormData.FormValue> aRoot = aData.get(ROOT_PART);
			// Without a root part, only the uploaded files and the properties file feed the
			// creation, and no graph contexts are recorded.
			if (aRoot != null && !aRoot.isEmpty()) {
				JsonParser aParser1 = new JsonParser();
				// getAsJsonObject throws if the root part's text is not a JSON object.
				JsonObject aRootObj = aParser1.parse(aRoot.getFirst().getValue()).getAsJsonObject();
				if (aRootObj.has("copyToServer")) {
					aCopyToServer = aRootObj.get("copyToServer").getAsBoolean();
				}
				if (aRootObj.has("options")) {
					// The root's options are applied after the properties file has been read.
					aMeta.setAll(JSON.GSON.fromJson(aRootObj.getAsJsonObject("options"), Metadata.class));
				}
				if (aRootObj.has("dbname")) {
					// dbname is set last in this block, after any options.
					aMeta.set(DatabaseOptions.NAME, aRootObj.get("dbname").getAsString());
				}

				if (aRootObj.has("files")) {
					aRootObj.getAsJsonArray("files").forEach(theEntry -> {
						final JsonObject aObj1 = theEntry.getAsJsonObject();
						if (!aObj1.has("filename")) {
							throw new IllegalArgumentException("Missing required \"filename\" property");
						}
						String aFilename = aObj1.get("filename").getAsString();
						java.nio.file.Path p = Paths.get(aFilename);
						// relative names that don't exist on the server are matched against the uploaded parts
						if (!Files.exists(p) && !p.isAbsolute()) {
							// Matching uses the base name as a prefix and the extension as a
							// suffix, e.g. data.ttl matches an upload named data1234.ttl. With no
							// match, the relative path itself is kept as the graph key and is not
							// added to aFiles.
							p = selectFile(aFiles, aFilename).orElse(p);
						}
						else {
							// Paths that exist on the server, or are absolute, are added to the
							// data files as given.
							aFiles.add(p);
						}
						// An absent or empty context leaves null stored for the path.
						Resource aContext = null;
						if (aObj1.has("context")) {
							final String aString = aObj1.get("context").getAsString();
							if (!Strings.isNullOrEmpty(aString)) {
								aContext = Values.iri(aString);
							}
						}
						aGraphs.put(p, aContext);
					});
				}
			}
		}

		final Optional<String> aContentType = HttpServerExchanges.Requests.header(theExchange, "Content-Type");

		// The Content-Type must equal application/json exactly, so a value carrying a charset
		// parameter does not match; InputStreamReader then decodes with the platform default
		// charset.
		if ("application/json".equals(aContentType.orElse(null))) {
			final JsonParser aParser1 = new JsonParser();
			final JsonObject aRootObj = aParser1 .parse(
					new InputStreamReader(
						theExchange.getInputStream()
					)
			).getAsJsonObject();
			aMeta.setAll(JSON.GSON.fromJson(aRootObj.getAsJsonObject("options"), Metadata.class));
		}

		final Kernel aKernel = mKernel.get();

		try {
			// The creation time is taken from the exchange's request start time.
			aMeta.set(DatabaseOptions.CREATION_TIME, new DateTime(theExchange.getRequestStartTime()));
			// aGraphs::get supplies the graph context for each file path, giving null for paths
			// never listed. The file array keeps the order in which paths were added: uploaded
			// parts first, then paths from the root's files list.
			String aResult = aKernel.createDatabase(

				aMeta,
				aCopyToServer,
				aGraphs::get,
				aFiles.toArray(new java.nio.file.Path[aFiles.size()])
			);

			final JsonObject aObj = new JsonObject();
			aObj.add("message", new JsonPrimitive(aResult));
			// The body is encoded with the response charset and its length is set explicitly
			// before the bytes are sent in one buffer. An unsupported charset yields 400 with the
			// exception message as the reason phrase.
			byte[] aResultBytes = aObj.toString().getBytes(HttpServerExchanges.Responses.charset(theExchange));
			theExchange.setStatusCode(StatusCodes.CREATED);
			HttpServerExchanges.Responses.contentType(theExchange, "application/json");
			HttpServerExchanges.Responses.contentLength(theExchange, aResultBytes.length);
			theExchange.getResponseSender().send(ByteBuffers.wrap(aResultBytes, ByteOrder.BIG_ENDIAN));
		} catch (UnsupportedCharsetException e) {
			theExchange.setStatusCode(StatusCodes.BAD_REQUEST);
			theExchange.setReasonPhrase(e.getMessage());
		}
		// Reached on both the success path and the charset-failure path; any other exception skips
		// it and propagates.
		theExchange.endExchange();
	}

	// Returns the first path whose file name starts with the requested base name and ends with its
	// extension. theDir is a list of paths, not a directory. With an empty extension, any name
	// starting with the base name matches.
	private Optional<java.nio.file.Path> selectFile(List<java.nio.file.Path> theDir, String theFileName) {
		final String aName = MoreFiles.getNameWithoutExtension(Paths.get(theFileName));
		final String aExt  = MoreFiles.getFileExtension(Paths.get(theFileName));

		return theDir.stream()
			.filter(thePath -> {
				final String aPathName = thePath.getFileName().toString();
				return aPathName.startsWith(aName) && aPathName.endsWith(aExt);
			})
			.findFirst();
	}
}
