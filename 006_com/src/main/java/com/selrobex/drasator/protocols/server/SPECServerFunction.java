/*
 * Handles the SPEC request messages that arrive on a Netty channel for a database. handleMessage
 * dispatches on the numeric message type to one handler for each operation: authentication,
 * transactions, data changes, size, queries, explain and export. Each handler reads its payload
 * and SPECMessageContext from the message, opens a DatabaseConnection through getConnection,
 * performs one operation, and writes a reply with the same message id back on the channel.
 * Connections are released through close in a finally block, except where a streamed query result
 * or a client-side export takes over the connection. getSSD answers a query with no text by
 * describing the service and its dataset as an RDF graph, using the format, profile and entailment
 * URIs declared at the end of the class.
 */
package com.selrobex.drasator.protocols.server;

import com.selrobex.common.base.Dates;
import com.selrobex.common.base.Options;
import com.selrobex.common.openrdf.query.BooleanQueryResult;
import com.selrobex.common.openrdf.util.AdunaIterations;
import com.selrobex.common.openrdf.util.GraphBuilder;
import com.selrobex.common.openrdf.util.ResourceBuilder;
import com.selrobex.common.openrdf.vocabulary.SSD;
import com.selrobex.common.openrdf.vocabulary.VoiD;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageContext;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.common.protocols.rpc.RDFTypes;
import com.selrobex.common.protocols.rpc.RPCConsts;
import com.selrobex.common.protocols.server.ServerException;
import com.selrobex.common.rdf.DelegatingStatementSource;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.common.rdf.rio.RDFCompressedFormat;
import com.selrobex.common.rdf.rio.RDFObfuscator;
import com.selrobex.common.rdf.rio.RDFWriters;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseConnectionOptions;
import com.selrobex.drasator.db.DatabaseConsistencyException;
import com.selrobex.drasator.db.DatabaseException;
import com.selrobex.drasator.protocols.ExportCall;
import com.selrobex.drasator.protocols.QueryRequest;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.SPECMessageTypes;
import com.selrobex.drasator.query.IndexQuery;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.UpdateQuery;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.inject.Inject;
import com.google.inject.Provider;

import io.netty.channel.Channel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Set;
import java.util.UUID;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.util.ThreadContext;
import org.openrdf.model.Graph;
import org.openrdf.model.Literal;
import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.query.Binding;
import org.openrdf.query.BindingSet;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryResult;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.impl.GraphQueryResultImpl;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.Rio;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SPECServerFunction extends KernelServerFunction implements SPECMessageTypes.Consts {

	private static final Logger LOGGER = LoggerFactory.getLogger(SPECServerFunction.class);

	/**
	 * Each flag is computed once, when the class is initialised, by trying to load the named
	 * module class; getSSD reads them to decide which optional features to advertise.
	 */
	private static final boolean WALDO_INSTALLED = isInstalled("com.selrobex.drasator.search.waldo.WaldoModule");
	private static final boolean ICV_INSTALLED = isInstalled("com.selrobex.drasator.icv.ICVModule");
	private static final boolean REASONING_INSTALLED = isInstalled("com.selrobex.drasator.reasoning.blackout.BlackoutModule");

	/**
	 * The Kernel provider is passed to the superclass; auth and export reach the kernel through
	 * mKernel.get() when they run.
	 */
	@Inject
	SPECServerFunction(final Provider<Kernel> theSystem) {
		super(theSystem);
	}

	/**
	 * Reports the block of message type values this function owns, while canHandle checks a single
	 * type against SPECMessageTypes.contains.
	 */
	@Override
	public Range<Integer> getMessageRange() {
		return SPECMessageTypes.VALUES_RANGE;
	}

	@Override
	public boolean canHandle(final MessageType theType) {
		return SPECMessageTypes.contains(theType);
	}

	/**
	 * Dispatches on the numeric value of the message type, and each case delegates to one private
	 * handler that writes its own reply. Any value outside 101 to 112 raises a ServerException.
	 */
	@Override
	public void handleMessage(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws Exception {
		switch (thePacket.getMessageType().value()) {
			case 101:
				query(thePacket, theChannel);
				break;
			case 102:
				beginTx(thePacket, theChannel);
				break;
			case 103:
				rollbackTx(thePacket, theChannel);
				break;
			case 104:
				commitTx(thePacket, theChannel);
				break;
			case 105:
				size(thePacket, theChannel);
				break;
			case 106:
				auth(thePacket, theChannel);
				break;
			case 107:
				add(thePacket, theChannel);
				break;
			case 108:
				remove(thePacket, theChannel);
				break;
			case 109:
				removeAll(thePacket, theChannel);
				break;
			case 110:
				removeContext(thePacket, theChannel);
				break;
			case 111:
				explainQuery(thePacket, theChannel);
				break;
			case 112:
				export(thePacket, theChannel);
				break;
			default:
				throw new ServerException("Unable to handle message");
		}
	}

	private void auth(final Message<SPECMessageContext, ?> theCmd, final Channel theChannel) throws Exception {
		try {

			final SPECMessageContext aAuthRequest = theCmd.getContext();

			// Authenticates against the database named in the context with the requested reasoning
			// flag, and gets back the option set for that database.
			final Options aMeta = mKernel.get().authenticate(theCmd.getContext().getDatabase(), theCmd.getContext().getReasoning());

			// Searchability depends only on whether the option is present, whereas reasoning below
			// uses is(), which reads the option's value.
			final boolean aSearchable = aMeta.contains(DatabaseConnectionOptions.SEARCH_ENABLED);

			final boolean aReasoning = aMeta.is(DatabaseConnectionOptions.REASONING_ENABLED);

			// set the meta infos in the context
			MessageContext.Builder aBuilder = aAuthRequest.toBuilder()
			                                              .searchable(aSearchable)
			                                              .reasoning(aReasoning)
			                                              .setAll(aMeta);

			// The reply uses the ConnectionContext type with no payload, so the options reach the
			// client only through the rebuilt context.
			theChannel.writeAndFlush(Message.create(theCmd.getId(), SPECMessageTypes.ConnectionContext, PrimitiveTypes.None, aBuilder.build()));
		}
		finally {
			close(null);
		}
	}

	/**
	 * Single release point for the handlers, which delegates to closeAndLogout in the superclass;
	 * handlers call it from finally blocks, and query skips it when a streamed result holds the
	 * connection.
	 */
	protected void close(DatabaseConnection theConn) throws DatabaseException, DatabaseConsistencyException {
		closeAndLogout(theConn);
	}

	/**
	 * Clears every statement in the database and answers with a true boolean reply of the
	 * request's message type; the reply is written only after clearAll returns.
	 */
	private void removeAll(final Message<SPECMessageContext, ?> theRequest, final Channel theChannel) throws DatabaseException, DatabaseConsistencyException, DrasatorException {
		SPECMessageContext aCxt = theRequest.getContext();

		DatabaseConnection aConn = null;
		try {
			aConn = getConnection(aCxt, false);
			aConn.clearAll();

			sendBoolResponse(theRequest.getId(), theChannel, aCxt, theRequest.getMessageType(), true);
		}
		catch (Exception e) {
			// A DrasatorException is rethrown unchanged; any other exception is wrapped in one.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
		finally {
			close(aConn);
		}
	}

	private void removeContext(final Message<SPECMessageContext, ?> theRequest, final Channel theChannel) throws DatabaseException, DatabaseConsistencyException, DrasatorException {
		SPECMessageContext aCxt = theRequest.getContext();

		DatabaseConnection aConn = null;
		try {
			// The second argument is false here, as in add, remove, removeAll and the transaction
			// handlers, while size, query, explainQuery and export pass true.
			aConn = getConnection(aCxt, false);

			// The payload is cast to Resource; a payload of another type fails with
			// ClassCastException, which the catch below wraps in a DrasatorException.
			Resource aContext = (Resource) theRequest.getObject();

			// A null context and the Contexts.ALL marker both mean the whole database, so they
			// fall back to clearAll instead of clearing a single graph.
			if (aContext == null || Contexts.ALL.equals(aContext)) {
				aConn.clearAll();
			}
			else {
				aConn.clearContext(aContext);
			}

			sendBoolResponse(theRequest.getId(), theChannel, aCxt, theRequest.getMessageType(), true);
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
		finally {
			close(aConn);
		}
	}


	private void remove(final Message<SPECMessageContext,?> theRequest, final Channel theChannel) throws DatabaseException, DatabaseConsistencyException, DrasatorException {
		SPECMessageContext aCxt = theRequest.getContext();

		DatabaseConnection aConn = null;

		try {
			aConn = getConnection(aCxt, false);
			// The payload must be a StatementSource, and its statements are removed through the
			// connection before the success reply is written.
			aConn.remove((StatementSource) theRequest.getObject());

			sendBoolResponse(theRequest.getId(), theChannel, aCxt, theRequest.getMessageType(), true);
		}
		catch (Exception e) {
			// DatabaseException, DrasatorException and unchecked exceptions pass through unchanged;
			// other checked exceptions are wrapped.
			Throwables.propagateIfPossible(e, DatabaseException.class, DrasatorException.class);
			throw new DrasatorException(e);
		}
		finally {
			close(aConn);
		}
	}


	private void add(final Message<SPECMessageContext,?> theRequest, final Channel theChannel) throws DatabaseException, DatabaseConsistencyException, DrasatorException {
		SPECMessageContext aCxt = theRequest.getContext();

		DatabaseConnection aConn = null;

		try {
			aConn = getConnection(aCxt, false);
			// The same payload contract holds as in remove: the StatementSource is added in full
			// before the true reply is sent, so a failure part-way through writes no reply from
			// this method.
			aConn.add((StatementSource) theRequest.getObject());

			sendBoolResponse(theRequest.getId(), theChannel, aCxt, theRequest.getMessageType(), true);
		}
		catch (Exception e) {
			// DatabaseException, DrasatorException and unchecked exceptions are rethrown directly.
			// For any other exception, the innermost DrasatorException in its cause chain is
			// rethrown. The exception is wrapped only when the chain has none.
			Throwables.propagateIfPossible(e, DatabaseException.class, DrasatorException.class);
			DrasatorException se = Iterables.getLast(Iterables.filter(Throwables.getCausalChain(e), DrasatorException.class), null);
			if (se != null) {
				throw se;
			}
			throw new DrasatorException(e);
		}
		finally {
			close(aConn);
		}
	}

	/**
	 * Opens a transaction and returns its id twice, in the rebuilt context and as the UUID
	 * payload, under the request's own message type. There is no catch, so failures propagate with
	 * their declared types and are not wrapped.
	 */
	private void beginTx(final Message<SPECMessageContext, ?> theRequest, final Channel theChannel) throws DatabaseException, DatabaseConsistencyException, DrasatorException {
		SPECMessageContext aCxt = theRequest.getContext();


		DatabaseConnection aConn = null;
		try {
			aConn = getConnection(aCxt, false);
			aConn.begin();
			// The id is read after begin, once the connection has a transaction to report.
			UUID txId = aConn.getTxId();

			aCxt = aCxt.toBuilder()
			           .tx(txId)
			           .build();
			theChannel.writeAndFlush(Message.create(theRequest.getId(), theRequest.getMessageType(), PrimitiveTypes.UUID, aCxt, txId));
		}
		finally {
			close(aConn);
		}
	}

	/**
	 * Commits and replies with no payload; the context sent back has its tx set to null, so the
	 * reply no longer names a transaction.
	 */
	private void commitTx(final Message<SPECMessageContext, ?> theRequest, final Channel theChannel) throws DatabaseException, DatabaseConsistencyException, DrasatorException {
		SPECMessageContext aCxt = theRequest.getContext();

		DatabaseConnection aConn = null;
		try {
			aConn = getConnection(aCxt, false);
			aConn.commit();

			aCxt = aCxt.toBuilder()
			           .tx(null)
			           .build();
			theChannel.writeAndFlush(Message.create(theRequest.getId(), theRequest.getMessageType(), PrimitiveTypes.None, aCxt));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
		finally {
			close(aConn);
		}
	}

	/**
	 * Mirrors commitTx, but with rollback; the reply context likewise has its tx set to null.
	 */
	private void rollbackTx(final Message<SPECMessageContext, ?> theRequest, final Channel theChannel) throws DatabaseException, DatabaseConsistencyException, DrasatorException {
		SPECMessageContext aCxt = theRequest.getContext();

		DatabaseConnection aConn = null;
		try {
			aConn = getConnection(aCxt, false);
			aConn.rollback();

			aCxt = aCxt.toBuilder()
			           .tx(null)
			           .build();
			theChannel.writeAndFlush(Message.create(theRequest.getId(), theRequest.getMessageType(), PrimitiveTypes.None, aCxt));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
		finally {
			close(aConn);
		}
	}

	/**
	 * Counts statements through aConn.size() and sends the count as a Long payload. The
	 * precondition rejects any message whose type is not Size with IllegalArgumentException before
	 * a connection is opened.
	 */
	private void size(final Message<SPECMessageContext, ?> theRequest, final Channel theChannel) throws DatabaseException, DatabaseConsistencyException, DrasatorException, IOException {
		Preconditions.checkArgument(theRequest.getMessageType() == SPECMessageTypes.Size, "Invalid request type for size");
		SPECMessageContext aCxt = theRequest.getContext();

		DatabaseConnection aConn = null;
		try {
			aConn = getConnection(aCxt, true);
			theChannel.writeAndFlush(Message.create(theRequest.getId(), PrimitiveTypes.Long, PrimitiveTypes.Long, aCxt, aConn.size()));
		}
		finally {
			close(aConn);
		}
	}

	/**
	 * Builds a query from the request text and base URI, binds each request binding as a named
	 * parameter, then applies the request's dataset. T is not checked here, and callers use
	 * instanceof to find what kind of query came back. createQuery raises MalformedQueryException
	 * for text it cannot parse.
	 */
	private <T> Query<T> toQuery(DatabaseConnection theConn, QueryRequest theRequest) throws MalformedQueryException {
		final Query<T> aQuery = theConn.createQuery(theRequest.getQuery(), theRequest.getBaseURI());

		for (Binding aBinding : theRequest.getBindings()) {
			aQuery.parameter(aBinding.getName(), aBinding.getValue());
		}

		aQuery.dataset(theRequest.getDataset());

		return aQuery;
	}

	/**
	 * Runs a query or update and writes the result to the channel. Ask, select and graph results
	 * are wrapped together with the connection; for those, needsFinish becomes false and this
	 * method does not close the connection.
	 */
	private void query(final Message<SPECMessageContext, ?> theCmd, final Channel theChannel) throws MalformedQueryException, DatabaseConsistencyException, DatabaseException, QueryEvaluationException, DrasatorException {
		QueryRequest aRequest = (QueryRequest) theCmd.getObject();

		SPECMessageContext aCxt = theCmd.getContext();

		// When the channel carries an attachment type attribute, it becomes the outer message type
		// of the reply while the payload type stays the specific result type. With no attribute,
		// the result type is used for both.
		MessageType aMessageType = theChannel.attr(RPCConsts.ATTACHMENT_TYPE).get();

		boolean needsFinish = true;

		DatabaseConnection aConn = null;
		try {

			aConn = getConnection(aCxt, true);

			// Binds the current Shiro subject to this thread for execution; the finally block
			// unbinds it explicitly on the paths where close is skipped.
			ThreadContext.bind(SecurityUtils.getSubject());

			// A request with no query text is answered with the service description from getSSD,
			// addressed by the channel's local address and the database name. The early return
			// still runs finally, which closes the connection because needsFinish is still true.
			if (aRequest.getQuery() == null) {

				theChannel.write(Message.create(theCmd.getId(), RDFTypes.GraphResult, RDFTypes.GraphResult, aCxt, new GraphQueryResultImpl(Maps.<String, String>newHashMap(), getSSD(aConn, "http:/" + theChannel.localAddress().toString() + "/" + aCxt.getDatabase()))));
				return;
			}

			Query aQuery = toQuery(aConn, aRequest);

			if (aQuery instanceof IndexQuery) {

				IndexQuery<? extends QueryResult> aIdxQuery = (IndexQuery<? extends QueryResult>) aQuery;

				// An absent limit or offset is passed as -1; for example, a request with limit 10
				// and no offset gives limit(10) and offset(-1).
				aIdxQuery.limit(aRequest.hasLimit() ? aRequest.getLimit() : -1L)
				         .offset(aRequest.hasOffset() ? aRequest.getOffset() : -1L);

				// Only the ask, select and graph forms are handled; an IndexQuery matching none of
				// them writes nothing, and its connection is closed in finally.
				if (aIdxQuery.isAsk()) {

					// The connection is passed into the result wrapper, and once needsFinish is
					// cleared after the write this method no longer closes it.
					BooleanQueryResult aResult = new ConnectionFinishBooleanQueryResult((BooleanQueryResult) aIdxQuery.execute(), aConn);

					MessageType aResultOrAttachment = aMessageType != null ? aMessageType : RDFTypes.AskResult;
					theChannel.write(Message.create(theCmd.getId(), aResultOrAttachment, RDFTypes.AskResult, aCxt, aResult));
					needsFinish = false;

				}
				else if (aIdxQuery.isSelect()) {

					TupleQueryResult aResult = new ConnectionFinishTupleQueryResult((TupleQueryResult) aIdxQuery.execute(), aConn);
					MessageType aResultOrAttachment = aMessageType != null ? aMessageType : RDFTypes.SelectResult;
					theChannel.write(Message.create(theCmd.getId(), aResultOrAttachment, RDFTypes.SelectResult, aCxt, aResult));
					needsFinish = false;

				}
				else if (aIdxQuery.isGraph()) {

					GraphQueryResult aResult = new ConnectionFinishGraphQueryResult((GraphQueryResult) aIdxQuery.execute(), aConn);
					MessageType aResultOrAttachment = aMessageType != null ? aMessageType : RDFTypes.GraphResult;
					theChannel.write(Message.create(theCmd.getId(), aResultOrAttachment, RDFTypes.GraphResult, aCxt, aResult));
					needsFinish = false;

				}
			}
			else if (aQuery instanceof UpdateQuery) {
				// Updates run at once: the result object is sent as a Boolean payload and the
				// connection is closed in finally as usual.
				UpdateQuery aUpdQuery = (UpdateQuery) aQuery;

				Object aResult = aUpdQuery.execute();
				theChannel.write(Message.create(theCmd.getId(), PrimitiveTypes.Boolean, PrimitiveTypes.Boolean, aCxt, aResult));
			}
			else {
				// SPARQLUtil.getType is used only to name the rejected query kind in the message.
				throw new DrasatorException("Unsupported query type: " + SPARQLUtil.getType(aRequest.getQuery()));
			}
		}
		catch (Exception e) {
			// Malformed queries skip the error log, and every other failure is logged with the
			// query text.
			if (!(e instanceof MalformedQueryException)) {
				LOGGER.error("There was an error executing query: " + aRequest.getQuery(), e);
			}

			// Each declared checked type is rethrown as itself. Anything else goes through
			// Throwables.propagate, which rethrows unchecked exceptions and wraps checked ones in
			// RuntimeException.
			Throwables.propagateIfInstanceOf(e, MalformedQueryException.class);
			Throwables.propagateIfInstanceOf(e, DatabaseConsistencyException.class);
			Throwables.propagateIfInstanceOf(e, DatabaseException.class);
			Throwables.propagateIfInstanceOf(e, QueryEvaluationException.class);
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);

			throw Throwables.propagate(e);
		}
		finally {
			if (needsFinish) {
				close(aConn);
			}
			else {
				ThreadContext.unbindSubject();
			}
		}
	}

	/**
	 * Builds the query exactly as query does, but sends the text from explain() as a string reply
	 * instead of executing it, then closes the connection.
	 */
	private void explainQuery(final Message<SPECMessageContext, ?> theCmd, final Channel theChannel) throws MalformedQueryException, QueryEvaluationException, DatabaseConsistencyException, DatabaseException, DrasatorException {
		QueryRequest aRequest = (QueryRequest) theCmd.getObject();

		SPECMessageContext aCxt = theCmd.getContext();

		DatabaseConnection aConn = null;
		try {
			aConn = getConnection(aCxt, true);
			sendStringResponse(theChannel, theCmd.getId(), aCxt, toQuery(aConn, aRequest).explain());
		}
		finally {
			close(aConn);
		}
	}

	/**
	 * Exports the requested contexts in one of two ways: to a file under the configured export
	 * directory, with a summary string as the reply, or as a statement stream written to the
	 * channel. An IOException from either path, including from closing the stream, ends as a
	 * DrasatorException.
	 */
	private void export(final Message<SPECMessageContext, ?> theMessage, final Channel theChannel) throws DrasatorException, DatabaseException, DatabaseConsistencyException {
		ExportCall aExport = (ExportCall) theMessage.getObject();
		SPECMessageContext aCxt = theMessage.getContext();
		try {
			// In the server-side branch the inner finally closes this connection; in the other
			// branch it is closed only when the streamed source is closed.
			final DatabaseConnection aConn = getConnection(aCxt, true);

            if (aExport.isServerSide()) {
                try {
	                // The directory comes from the EXPORT_DIR setting resolved against the kernel
	                // home, and it is created with its parents when missing.
	                File aRoot = DrasatorConfiguration.getDirectory(mKernel.get().getHome(), mKernel.get().getConfiguration().get(DrasatorConfiguration.EXPORT_DIR));
                    if (!aRoot.exists() && !aRoot.mkdirs()) {
                        throw new DrasatorException("Export directory does not exist and cannot be created");
                    }

	                String aDate = Dates.date(new Date());

                    // File names are built from the connection name, the date and the format's
                    // default extension, and a counter starting at 0 is added on a clash. For
                    // example, with name db, date string d and extension ttl the names tried are
                    // db-d.ttl, then db-d.0.ttl, then db-d.1.ttl, because aCount++ yields the
                    // value before incrementing.
                    File aExportFile = new File(aRoot, aConn.getName() + "-" + aDate + "." + aExport.getFormat().getDefaultFileExtension());
                    int aCount = 0;

                    while (aExportFile.exists()) {
                        aExportFile = new File(aRoot, aConn.getName() + "-" + aDate + "." + aCount++ + "." + aExport.getFormat().getDefaultFileExtension());
                    }

                    Stopwatch aStopwatch = Stopwatch.createStarted();
                    // The stream is opened before the try, so the finally below always flushes and
                    // closes whatever aStream ends up referring to, including a compressing
                    // wrapper.
                    OutputStream aStream = new FileOutputStream(aExportFile);

                    try {
                        RDFFormat aFormat = aExport.getFormat();
                        // For a compressed format, the file stream is wrapped in the compressor
                        // and the format is swapped for its base format, so the writer emits plain
                        // syntax and the wrapper compresses it.
                        RDFCompressedFormat.Compression aCompression = RDFCompressedFormat.getCompression(aFormat);
                        if (aCompression != null) {
                            try {
                                aStream = aCompression.compress(aStream);
                                aFormat = RDFCompressedFormat.getBaseFormat(aFormat);
                            }
                            catch (IOException e) {
                                throw new DrasatorException(e);
                            }
                        }

                        StatementSource aSource = aConn.export(aExport.getContexts());
                        final RDFWriter aWriter;
                        final Iterable<Namespace> aNamespaces;

                        if (aExport.isObfuscate()) {
                            try {

                                RDFObfuscator aObfuscator = new RDFObfuscator(aExport.getObfConfig() == null ? null : aExport.getObfConfig().getAbsolutePath());

                                aWriter = RDFWriters.createObfuscatedWriter(aFormat, aStream, aObfuscator);
                                aNamespaces = aObfuscator.namespaces();
                            } catch (Exception e) {
                                throw new DrasatorException("There was an error parsing the obfuscation configuration for the export", e);
                            }
                        } else {
                            aWriter = Rio.createWriter(aFormat, aStream);
                            aNamespaces = aConn.getNamespaces();
                        }

                        // Writes every statement from the export source with the chosen namespaces
                        // and returns the count used in the reply. The stopwatch stops only after
                        // the write, so the time covers all of it, and %,d prints 1234567 as
                        // 1,234,567.
                        long aSize = StatementSources.write(aSource, Optional.of(aNamespaces), aWriter);

                        aStopwatch.stop();

                        sendStringResponse(theChannel, theMessage.getId(), aCxt, String.format("Exported %,d statements from %s to %s in %s", aSize, aConn.getName(), aExportFile.getAbsolutePath(), aStopwatch));
                    }
                    catch (RDFHandlerException e) {
                        throw new DrasatorException("There was an error writing the export", e);
                    }
                    finally {
                        try {
                            // Flushing first pushes buffered output through any compressing
                            // wrapper, and the nested finally still closes the stream if flush
                            // throws.
                            aStream.flush();
                        }
                        finally {
                            aStream.close();
                        }
                    }
                }
                finally {
	                close(aConn);
                }
            }
            else {
                // The client-side path streams the source instead of writing a file. The anonymous
                // DelegatingStatementSource ties the connection's lifetime to the stream by
                // closing the connection when the source is closed.
                StatementSource aSource = aConn.export(aExport.getContexts());
                aSource = new DelegatingStatementSource(aSource) {
	                @Override
	                public void close() throws IOException {
                        // Database failures on close are rethrown as IOException, the only checked
                        // type close may throw. super.close runs in every case, so the underlying
                        // source is released even when closing the connection fails.
                        try {
                            aConn.close();
                        }
		                catch (DatabaseConsistencyException e) {
                            throw new IOException(e);
                        }
		                catch (DatabaseException e) {
                            throw new IOException(e);
                        }
		                finally {
                            super.close();
                        }
                    }
                };

                if (aExport.isObfuscate()) {
                    try {
                        aSource = StatementSources.obfuscated(aSource, new RDFObfuscator(aExport.getObfConfig() == null ? null : aExport.getObfConfig().getAbsolutePath()));
                    }
                    catch (Exception e) {
                        throw new DrasatorException("There was an error parsing the obfuscation configuration for the export", e);
                    }
                }

                // The message is sent under the Export type with a GraphStream payload, using
                // write as the query results do.
                theChannel.write(Message.create(theMessage.getId(), SPECMessageTypes.Export, RDFTypes.GraphStream, aCxt, aSource));
            }
		}
		catch (IOException e) {
			throw new DrasatorException("There was an error while attempting to write to the local export file", e);

		}
	}


	/**
	 * Class.forName also runs the class's static initialisation. Only ClassNotFoundException
	 * yields false, so other errors raised while loading reach the caller, which here is the
	 * static initialisation of this class.
	 */
	private static boolean isInstalled(final String theClassName) {
		try {
			Class.forName(theClassName);
		}
		catch (ClassNotFoundException e) {
			return false;
		}

		return true;
	}

	/**
	 * Builds an RDF graph describing the endpoint: a Service node with its endpoint, language,
	 * supported formats and optional features, linked to a Dataset node that records triple counts
	 * for the default graph and for each named graph. The counts come from queries run on the
	 * given connection, so the work grows with the number of named graphs.
	 */
	public Graph getSSD(DatabaseConnection theConn, String theAddress) throws MalformedQueryException, QueryEvaluationException {

		final GraphBuilder aGraphBuilder = new GraphBuilder();

		final ResourceBuilder aResourceBuilder = aGraphBuilder.instance(SSD.ontology().Service);

		// The endpoint is the given address with /query appended.
		aResourceBuilder.addProperty(SSD.ontology().endpoint, theAddress + "/query");
		aResourceBuilder.addProperty(SSD.ontology().supportedLanguage, SSD.ontology().SPARQL11Query);
		// The entailment regime and the OWL profiles are advertised only when the reasoning module
		// class loaded.
		if (REASONING_INSTALLED) {
			aResourceBuilder.addProperty(SSD.ontology().defaultEntailmentRegime, OWL_Direct)
			                .addProperty(SSD.ontology().supportedEntailmentProfile, P_RDFS)
			                .addProperty(SSD.ontology().supportedEntailmentProfile, QL)
			                .addProperty(SSD.ontology().supportedEntailmentProfile, RL)
			                .addProperty(SSD.ontology().supportedEntailmentProfile, EL)
			                .addProperty(SSD.ontology().supportedEntailmentProfile, DL);
		}
		// Each RDF serialization in FORMATS is listed both as an input format and as a result
		// format, while the SPARQL result formats below are listed as result formats only.
		for (URI aURI : FORMATS) {
			aResourceBuilder.addProperty(SSD.ontology().inputFormat, aURI)
			                .addProperty(SSD.ontology().resultFormat, aURI);
		}

		aResourceBuilder.addProperty(SSD.ontology().resultFormat, SPARQL_Results_XML)
		                .addProperty(SSD.ontology().resultFormat, SPARQL_Results_JSON)
		                .addProperty(SSD.ontology().resultFormat, SPARQL_Results_CSV)
		                .addProperty(SSD.ontology().resultFormat, SPARQL_Results_TSV);

		//Add Waldo stuff if installed
		if (WALDO_INSTALLED) {
			// Besides the feature marker, a text-match property function URI is listed as an
			// extension function.
			aResourceBuilder.addProperty(SSD.ontology().feature, SDF_Waldo);
			aResourceBuilder.addProperty(SSD.ontology().extensionFunction, Values.uri("http://jena.hpl.hp.com/ARQ/property#textMatch"));
		}
		if (ICV_INSTALLED) {
			aResourceBuilder.addProperty(SSD.ontology().feature, SDF_ICV);
		}

		ResourceBuilder aDataset = aGraphBuilder.instance(SSD.ontology().Dataset);

		//Get the default graph size
		Query<TupleQueryResult> aQuery = theConn.select("select (count(?o) as ?size) where { ?s ?p ?o }", "tag:drasator:api:");
		// The count query binds ?size, and if it returns no row the size stays 0. For example, a
		// default graph holding 42 statements gives a Graph node with triples 42.
		TupleQueryResult aResult = aQuery.execute();
		try {
			long size = 0;
			if (aResult.hasNext()) {
				BindingSet next = aResult.next();
				size = ((Literal) next.getValue("size")).longValue();
			}

			aDataset.addProperty(SSD.ontology().defaultGraph, aGraphBuilder.instance(SSD.ontology().Graph)
			                                                               .addProperty(VoiD.ontology().triples, size));
		}
		finally {
			AdunaIterations.closeQuietly(aResult);
		}

		//Query for the list of named graphs
		Query<TupleQueryResult> aNGQuery = theConn.select("select (count(?o) as ?size) where { graph ?g { ?s ?p ?o } }", "tag:drasator:api:");

		// The distinct ?g values list the named graphs. For each one, the count query prepared
		// above is reused with g bound as a parameter, so it counts only that graph's statements.
		Query<TupleQueryResult> aContextQuery = theConn.select("select distinct ?g where { graph ?g { ?s ?p ?o } }", "tag:drasator:api:");

		aResult = aContextQuery.execute();
		try {
			while (aResult.hasNext()) {
				BindingSet next = aResult.next();
				Resource ng = (Resource) next.getValue("g");

				aNGQuery.parameter("g", ng);

				TupleQueryResult aNGResult = aNGQuery.execute();
				try {
					long size = 0;
					if (aNGResult.hasNext()) {
						BindingSet ngNext = aNGResult.next();
						size = ((Literal) ngNext.getValue("size")).longValue();
					}

					aDataset.addProperty(SSD.ontology().namedGraph,
					                     aGraphBuilder.instance(SSD.ontology().Graph)
					                                  .addProperty(SSD.ontology().name, ng)
					                                  .addProperty(VoiD.ontology().triples, size));
				}
				finally {
					// Each per-graph result is closed before the next parameter is bound, and the
					// outer result is closed in the enclosing finally even if a count fails.
					aNGResult.close();
				}
			}
		}
		finally {
			aResult.close();
		}


		// The Dataset node is attached last, after every named graph has been added to it.
		aResourceBuilder.addProperty(SSD.ontology().defaultDataset, aDataset);

		return aGraphBuilder.graph();
	}


	// Expose all our formats as SSD formats
	Set<URI> FORMATS = ImmutableSet.<URI>builder()
	                               .add(RDF_XML, _Turtle, N3, N_Triples, _NQuads, _Trig, _Trix, JSON_LD)
	                               .build();

	/**
	 * URI constants from the formats namespace. FORMATS lists the ones getSSD advertises as input
	 * and result formats, and getSSD adds the SPARQL result set URIs separately.
	 */
	public static final URI Format = Values.uri("http://www.w3.org/ns/formats/Format");

	public static final URI media_type = Values.uri("http://www.w3.org/ns/formats/media_type");
	public static final URI preferred_suffix = Values.uri("http://www.w3.org/ns/formats/preferred_suffix");

	// RDF Formats: http://www.w3.org/ns/formats/RDF_XML
	public static final URI RDF_XML = Values.uri("http://www.w3.org/ns/formats/RDF_XML");

	//Turtle format: http://www.w3.org/ns/formats/Turtle
	public static final URI _Turtle = Values.uri("http://www.w3.org/ns/formats/Turtle");

	// N3 format: http://www.w3.org/ns/formats/N3
	public static final URI N3 = Values.uri("http://www.w3.org/ns/formats/N3");

	//NTriples: http://www.w3.org/ns/formats/N_Triples
	public static final URI N_Triples = Values.uri("http://www.w3.org/ns/formats/N_Triples");

	// OWL Formats: http://www.w3.org/ns/formats/OWL_XML
	public static final URI OWL_XML = Values.uri("http://www.w3.org/ns/formats/OWL_XML");

	//http://www.w3.org/ns/formats/OWL_Functional
	public static final URI OWL_Functional = Values.uri("http://www.w3.org/ns/formats/OWL_Functional");

	//http://www.w3.org/ns/formats/OWL_Manchester
	public static final URI OWL_Manchester = Values.uri("http://www.w3.org/ns/formats/OWL_Manchester");

	//   Other RDF Formats: http://www.w3.org/ns/formats/POWER
	public static final URI POWDER = Values.uri("http://www.w3.org/ns/formats/POWER");

	//   http://www.w3.org/ns/formats/POWDER-S
	public static final URI POWDER_S = Values.uri("http://www.w3.org/ns/formats/POWDER-S");

	//   http://www.w3.org/ns/formats/RDFa
	public static final URI RDFa = Values.uri("http://www.w3.org/ns/formats/RDFa");

	//    http://www.w3.org/ns/formats/RIF_XML
	public static final URI RIF_XML = Values.uri("http://www.w3.org/ns/formats/RIF_XML");

	// Result Set  http://www.w3.org/ns/formats/SPARQL_Results_XML
	public static final URI SPARQL_Results_XML = Values.uri("http://www.w3.org/ns/formats/SPARQL_Results_XML");

	// Result Set http://www.w3.org/ns/formats/SPARQL_Results_JSON
	public static final URI SPARQL_Results_JSON = Values.uri("http://www.w3.org/ns/formats/SPARQL_Results_JSON");

	// Result Set http://www.w3.org/ns/formats/SPARQL_Results_CSV
	public static final URI SPARQL_Results_CSV = Values.uri("http://www.w3.org/ns/formats/SPARQL_Results_CSV");

	// Result Set http://www.w3.org/ns/formats/SPARQL_Results_TSV
	public static final URI SPARQL_Results_TSV = Values.uri("http://www.w3.org/ns/formats/SPARQL_Results_TSV");

	//NQuads: http://www.w3.org/ns/formats/NQuads
	public static final URI _NQuads = Values.uri("http://www.w3.org/ns/formats/NQuads");

	// Trig: http://www.w3.org/ns/formats/Trig
	public static final URI _Trig = Values.uri("http://www.w3.org/ns/formats/Trig");

	// Trix: http://www.w3.org/ns/formats/Trix
	public static final URI _Trix = Values.uri("http://www.w3.org/ns/formats/Trix");

	// JSON-LD   http://www.w3.org/ns/formats/JSON_LD
	public static final URI JSON_LD = Values.uri("http://www.w3.org/ns/formats/JSON_LD");

	//Supported Profiles
	public static final URI Profile = Values.uri("http://www.w3.org/ns/owl-profile/Profile");

	//Profiles
	public static final URI DL = Values.uri("http://www.w3.org/ns/owl-profile/DL");
	/**
	 * OWL profile URIs; getSSD advertises RDFS, QL, RL, EL and DL when reasoning is available.
	 */
	public static final URI RL = Values.uri("http://www.w3.org/ns/owl-profile/RL");
	public static final URI EL = Values.uri("http://www.w3.org/ns/owl-profile/EL");
	public static final URI QL = Values.uri("http://www.w3.org/ns/owl-profile/QL");
	public static final URI Full = Values.uri("http://www.w3.org/ns/owl-profile/Full");
	public static final URI P_RDFS = Values.uri("http://www.w3.org/ns/owl-profile/RDFS");

	//Entailment Regimes
	public static final URI Simple = Values.uri("http://www.w3.org/ns/entailment/Simple");
	public static final URI RDF = Values.uri("http://www.w3.org/ns/entailment/RDF");
	public static final URI RDFS = Values.uri("http://www.w3.org/ns/entailment/RDFS");
	public static final URI D = Values.uri("http://www.w3.org/ns/entailment/D");
	/**
	 * OWL_Direct is the only entailment regime getSSD uses, as the default regime.
	 */
	public static final URI OWL_Direct = Values.uri("http://www.w3.org/ns/entailment/OWL-Direct");
	public static final URI OWL_RDF_Based = Values.uri("http://www.w3.org/ns/entailment/OWL-RDF-Based");
	public static final URI RIF = Values.uri("http://www.w3.org/ns/entailment/RIF");

	//Drasator Features
	public static final URI SDF_Waldo = Values.uri("tag:drasator:feature:waldo");
	/**
	 * Tag URIs that getSSD uses as feature values for the optional modules.
	 */
	public static final URI SDF_ICV = Values.uri("tag:drasator:feature:ICV");

	public static final boolean INCLUDE_DATASET = true;
}
