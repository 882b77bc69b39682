/*
 * Serves the SPEC message types of the RPC protocol against a Drasator database. handleMessage
 * maps each numeric type from 101 to 111 to one handler. Each handler opens a DatabaseConnection
 * from the request's connection context, performs one operation, writes a reply with the request
 * id and a context, and then closes. close() pairs every connection release with a kernel logout,
 * and auth uses it too although it opens no connection. Ask, select and graph results are the
 * exception: they are written wrapped together with their still-open connection. A query request
 * with no text gets a SPARQL service description built by getSSD.
 */
package com.selrobex.drasator.protocols.server;

import com.selrobex.common.openrdf.query.BooleanQueryResult;
import com.selrobex.common.openrdf.util.AdunaIterations;
import com.selrobex.common.openrdf.util.GraphBuilder;
import com.selrobex.common.openrdf.util.ResourceBuilder;
import com.selrobex.common.openrdf.vocabulary.SSD;
import com.selrobex.common.openrdf.vocabulary.VoiD;
import com.selrobex.common.protocols.rpc.ConnectionContext;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.common.protocols.rpc.RDFTypes;
import com.selrobex.common.protocols.rpc.RPCConsts;
import com.selrobex.common.protocols.server.ServerException;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorKernel;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseConsistencyException;
import com.selrobex.drasator.db.DatabaseException;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.protocols.QueryRequest;
import com.selrobex.drasator.protocols.SPECConnectionContext;
import com.selrobex.drasator.protocols.SPECMessageTypes;
import com.selrobex.drasator.query.IndexQuery;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.UpdateQuery;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.inject.Inject;
import com.google.inject.Provider;

import io.netty.channel.Channel;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.util.ThreadContext;
import org.openrdf.model.Graph;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.query.Binding;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryResult;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.impl.GraphQueryResultImpl;

import static com.selrobex.common.rdf.model.Values.uri;

public final class SNARLServerFunction extends KernelServerFunction implements SPECMessageTypes.Consts {

	/**
	 * Fixed at true, so every service description runs a triple count over the default graph plus
	 * one count per named graph.
	 */
	public static final boolean INCLUDE_DATASET = true;


	/**
	 * Guice injects a provider of the kernel, which goes to the superclass; the handlers here
	 * reach the kernel through mKernel.get() at each use.
	 */
	@Inject
	SNARLServerFunction(Provider<DrasatorKernel> theSystem) {
		super(theSystem);
	}

	@Override
	public Range<Integer> getMessageRange() {
		return SPECMessageTypes.VALUES_RANGE;
	}

	@Override
	public boolean canHandle(final MessageType theType) {
		return SPECMessageTypes.contains(theType);
	}

	/**
	 * Dispatches on the raw numeric value, so these case labels must stay in step with the values
	 * in SPECMessageTypes; for example a message routed by 105 to size() is then checked again
	 * against SPECMessageTypes.Size. Any value without a case raises ServerException.
	 */
	@SuppressWarnings("unchecked")
	public void handleMessage(Message<SPECConnectionContext, ?> thePacket, Channel theChannel) throws Exception {

		switch (thePacket.getMessageType().value()) {
		case 101: query(thePacket, theChannel); break;
		case 102: beginTx(thePacket, theChannel); break;
		case 103: rollbackTx(thePacket, theChannel); break;
		case 104: commitTx(thePacket, theChannel); break;
		case 105: size(thePacket, theChannel); break;
		case 106: auth(thePacket, theChannel); break;
		case 107: add(thePacket, theChannel); break;
		case 108: remove(thePacket, theChannel); break;
		case 109: removeAll(thePacket, theChannel); break;
		case 110: removeContext(thePacket, theChannel); break;
		case 111: explainQuery(thePacket, theChannel); break;
		default: throw new ServerException("Unable to handle message");
		}
	}

	/**
	 * Synchronized on this instance, so only one authentication runs at a time across all
	 * channels. Authentication uses the channel's remote address together with the credentials,
	 * database and properties from the request context. The reply's message type is
	 * ConnectionContext and its payload is the rebuilt context.
	 */
	private synchronized void auth(final Message<SPECConnectionContext, ?> theCmd, Channel theChannel) throws Exception {
		try {
			final SPECConnectionContext aAuthRequest = theCmd.getContext();
			final Metadata aMeta = mKernel.get().authenticate(theChannel.remoteAddress().toString(),
					theCmd.getContext().getAuth().getUsername(),
					theCmd.getContext().getAuth().getPassword(),
					theCmd.getContext().getDatabase(),
					theCmd.getContext().getProperties());

			// Each flag is true only when the kernel has the feature installed and the database
			// metadata both contains and enables the option; checking contains first means an
			// absent option yields false instead of being read. For example, a searchable database
			// on a kernel without Waldo still reports false.
			final boolean aSearchable = mKernel.get().WALDO_INSTALLED && aMeta.contains(DatabaseOptions.SEARCHABLE) && aMeta.is(DatabaseOptions.SEARCHABLE);
			final boolean aReasoning = mKernel.get().REASONING_INSTALLED && aMeta.contains(DrasatorKernel.REASONING_ENABLED) && aMeta.is(DrasatorKernel.REASONING_ENABLED);


			// The request's own context is the base, with only the searchable and reasoning flags
			// set here.
			ConnectionContext.Builder aBuilder = aAuthRequest.toBuilder().
					searchable(aSearchable).
					reasoning(aReasoning);

			theChannel.writeAndFlush(Message.create(theCmd.getId(),
					SPECMessageTypes.ConnectionContext,
					PrimitiveTypes.None,
					aBuilder.build()));
		}

		finally {
			// close(null) skips the connection step and only runs the kernel logout.
			close(null);
		}
	}

	/**
	 * The logout sits in finally, so it runs even when closing the connection throws; that close
	 * exception still propagates to the caller.
	 */
	protected void close(final DatabaseConnection theConn) throws DatabaseException, DatabaseConsistencyException {
		try {
			if (theConn != null) {
				theConn.close();
			}
		}
		finally {
			mKernel.get().logout();
		}
	}

	private void removeAll(final Message<SPECConnectionContext, ?> theRequest, final Channel theChannel) throws DatabaseException, DatabaseConsistencyException, DrasatorException {
		final SPECConnectionContext aCxt = theRequest.getContext();
		DatabaseConnection aConn = null;
		try {
			aConn = getConnection(aCxt, false);
			// Clears all data the connection reaches and replies true.
			aConn.clearAll();

			// return unit
			sendBoolResponse(theRequest.getId(), theChannel, aCxt,
					theRequest.getMessageType(), true);
		} catch (Exception e) {
			// Only DrasatorException passes through as is; every other exception, checked or
			// unchecked, DatabaseException included, is wrapped in a new DrasatorException.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
		finally {
			close(aConn);
		}
	}

	private void removeContext(final Message<SPECConnectionContext, ?> theRequest, final Channel theChannel) throws DatabaseException, DatabaseConsistencyException, DrasatorException {
		final SPECConnectionContext aCxt = theRequest.getContext();
		DatabaseConnection aConn = null;
		try {
			aConn = getConnection(aCxt, false);
			// The payload must be a Resource or null; any other type fails the cast, and the catch
			// wraps that failure in a DrasatorException.
			final Resource aContext = (Resource) theRequest.getObject();
			// A null context and Contexts.ALL both clear everything; any other resource clears
			// just that one context.
			if (aContext == null || Contexts.ALL.equals(aContext)) {
				aConn.clearAll();
			}
			else {
				aConn.clearContext(aContext);
			}

			// return unit
			sendBoolResponse(theRequest.getId(), theChannel, aCxt,
					theRequest.getMessageType(), true);
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
		finally {
			close(aConn);
		}
	}

	private void remove(final Message<SPECConnectionContext, ?> theRequest, Channel theChannel) throws DatabaseException, DatabaseConsistencyException, DrasatorException {
		final SPECConnectionContext aCxt = theRequest.getContext();
		DatabaseConnection aConn = null;
		try {
			aConn = getConnection(aCxt, false);
			// The payload must be a StatementSource; the statements it supplies are removed
			// through the connection.
			final StatementSource aStmts = (StatementSource) theRequest.getObject();
			aConn.remove(aStmts);

			// return Unit
			sendBoolResponse(theRequest.getId(), theChannel, aCxt,
					theRequest.getMessageType(), true);
		} catch (Exception e) {
			// Unlike removeAll, this lets unchecked exceptions, DatabaseException and
			// DrasatorException through unchanged and wraps only the remaining checked exceptions.
			Throwables.propagateIfPossible(e, DatabaseException.class, DrasatorException.class);
			throw new DrasatorException(e);
		}
		finally {
			close(aConn);
		}
	}

	private void add(final Message<SPECConnectionContext, ?> theRequest, Channel theChannel) throws DatabaseException, DatabaseConsistencyException, DrasatorException {
		final SPECConnectionContext aCxt = theRequest.getContext();
		DatabaseConnection aConn = null;
		try {
			aConn = getConnection(aCxt, false);
			final StatementSource aStmts = (StatementSource) theRequest.getObject();
			aConn.add(aStmts);

			// return Unit
			sendBoolResponse(theRequest.getId(), theChannel, aCxt,
					theRequest.getMessageType(), true);
		}
		catch (Exception e) {
			// DatabaseException, DrasatorException and unchecked exceptions are rethrown unchanged.
			// Other exceptions are searched for the last DrasatorException in their cause chain,
			// which is rethrown in place of a new wrapper.
			Throwables.propagateIfPossible(e, DatabaseException.class, DrasatorException.class);
			// The chain starts with e itself, and getLast picks the match nearest the root cause.
			// For example, for e caused by DrasatorException A, itself caused by DrasatorException
			// B, the chain is e, A, B and B is thrown.
			DrasatorException se = Iterables.getLast(Iterables.filter(Throwables.getCausalChain(e), DrasatorException.class),
					null);
			if (se != null) {
				throw se;
			}
			else {
				// With no DrasatorException anywhere in the chain, e itself is wrapped.
				throw new DrasatorException(e);
			}
		}
		finally {
			close(aConn);
		}
	}

	private void beginTx(Message<SPECConnectionContext, ?> theRequest, Channel theChannel) throws DatabaseException, DatabaseConsistencyException, DrasatorException {
		// reply with the id of the new transaction
		SPECConnectionContext aCxt = theRequest.getContext();
		DatabaseConnection aConn = null;
		// No catch here, so a failing begin propagates with its own type while the finally still
		// closes the connection and logs out.
		try {
			aConn = getConnection(aCxt, false);
			aConn.begin();
			UUID txId = aConn.getTxId();
			// The id is set into the returned context as well as sent as the UUID payload.
			aCxt = aCxt.toBuilder().tx(txId).build();
			theChannel.writeAndFlush(Message.create(theRequest.getId(), theRequest.getMessageType(), PrimitiveTypes.UUID, aCxt, txId));
		}
		finally {
			close(aConn);
		}
	}

	private void commitTx(Message<SPECConnectionContext, ?> theRequest, Channel theChannel) throws DatabaseException, DatabaseConsistencyException, DrasatorException {
		SPECConnectionContext aCxt = theRequest.getContext();
		DatabaseConnection aConn = null;
		try {
			aConn = getConnection(aCxt, false);
			aConn.commit();
			// tx is reset to null in the returned context only after commit succeeds; if commit
			// throws, no reply is written and the failure surfaces as a DrasatorException.
			aCxt = aCxt.toBuilder().tx(null).build();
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

	private void rollbackTx(Message<SPECConnectionContext, ?> theRequest, Channel theChannel) throws DatabaseException, DatabaseConsistencyException, DrasatorException {
		SPECConnectionContext aCxt = theRequest.getContext();
		DatabaseConnection aConn = null;
		try {
			aConn = getConnection(aCxt, false);
			aConn.rollback();
			// As in commitTx, the context loses its tx id only after a successful rollback.
			aCxt = aCxt.toBuilder().tx(null).build();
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

	private void size(Message<SPECConnectionContext, ?> theRequest, Channel theChannel) throws DatabaseException, DatabaseConsistencyException, DrasatorException, IOException {
		Preconditions.checkArgument(theRequest.getMessageType() == SPECMessageTypes.Size, "Invalid request type for size");
		SPECConnectionContext aCxt = theRequest.getContext();
		DatabaseConnection aConn = null;
		try {
			// Passes true to getConnection, as query and explainQuery do; the write handlers above
			// pass false.
			aConn = getConnection(aCxt, true);
			// Unlike the other handlers, the reply's message type is PrimitiveTypes.Long rather
			// than the request's type, and the payload is the connection's size().
			theChannel.writeAndFlush(Message.create(theRequest.getId(), PrimitiveTypes.Long, PrimitiveTypes.Long, aCxt, aConn.size()));
		}
		finally {
			close(aConn);
		}
	}

	/**
	 * Builds a query from the request's text and base URI, binds each request binding as a named
	 * parameter, then sets the request's dataset. T is not checked here; query() works out the
	 * kind with instanceof checks and casts the results accordingly.
	 */
	private <T> Query<T> toQuery(DatabaseConnection theConn, QueryRequest theRequest) throws MalformedQueryException {
		final Query<T> aQuery = theConn.createQuery(theRequest.getQuery(), theRequest.getBaseURI());
		for (Binding aBinding : theRequest.getBindings()) {
			aQuery.parameter(aBinding.getName(), aBinding.getValue());
		}
		aQuery.dataset(theRequest.getDataset());

		return aQuery;
	}

	private void query(final Message<SPECConnectionContext, ?> theCmd, final Channel theChannel) throws MalformedQueryException, DatabaseConsistencyException, DatabaseException, QueryEvaluationException, DrasatorException {
		final QueryRequest aRequest = (QueryRequest) theCmd.getObject();

		final SPECConnectionContext aCxt = (SPECConnectionContext) theCmd.getContext();

		// An attachment type stored on the channel, if any, becomes the message type of ask,
		// select and graph replies while the payload type stays the result type; with no attribute
		// both are the same.
		final MessageType aMessageType = theChannel.attr(RPCConsts.ATTACHMENT_TYPE).get();

		// needsFinish chooses the cleanup. It stays true on every path that writes no streamed
		// result, so the finally closes the connection and logs out. After an ask, select or graph
		// result is written it becomes false, and the connection is left open inside the result
		// wrapper.
		boolean needsFinish = true;
		DatabaseConnection aConn = null;
		try {
			aConn = getConnection(aCxt, true);

			// Binds the current Shiro subject to this thread; the finally unbinds it only on the
			// streamed-result path and calls close on the others.
			ThreadContext.bind(SecurityUtils.getSubject());

			if (aRequest.getQuery() == null) {
				// The endpoint address is "http:/" plus the local address's string form, then "/"
				// and the database name, so a local address string starting with a slash completes
				// the "//" after the scheme. The description graph is sent as a graph result with
				// an empty namespace map.
				theChannel.write(Message.create(theCmd.getId(), RDFTypes.GraphResult, RDFTypes.GraphResult,
						aCxt, new GraphQueryResultImpl(Maps.<String, String>newHashMap(),
						getSSD(aConn, "http:/" + theChannel.localAddress().toString() + "/" + aCxt.getDatabase()))));
				// Returning still runs the finally with needsFinish true, so the connection is
				// closed.
				return;
			}

			final Query aQuery = toQuery(aConn, aRequest);

			if (aQuery instanceof IndexQuery) {

				final IndexQuery<? extends QueryResult> aIdxQuery = (IndexQuery) aQuery;

				// Limit and offset fall back to -1 when the request does not carry them.
				aIdxQuery.limit(aRequest.hasLimit() ? aRequest.getLimit() : -1L)
						.offset(aRequest.hasOffset() ? aRequest.getOffset() : -1L);


				if (aIdxQuery.isAsk()) {
					// The result travels with its connection in the wrapper, and needsFinish is
					// cleared right after the write so that the finally leaves that connection
					// open; the select and graph branches follow the same pattern.
					final Object aResult = new ConnectionFinishBooleanQueryResult((BooleanQueryResult) aIdxQuery.execute(), aConn);
					MessageType aResultOrAttachment = aMessageType != null ? aMessageType : RDFTypes.AskResult;
					theChannel.write(Message.create(theCmd.getId(),
							aResultOrAttachment,
							RDFTypes.AskResult,
							aCxt,
							aResult));
					needsFinish = false;
				}
				else if (aIdxQuery.isSelect()) {
					final Object aResult = new ConnectionFinishTupleQueryResult((TupleQueryResult) aIdxQuery.execute(), aConn);
					MessageType aResultOrAttachment = aMessageType != null ? aMessageType : RDFTypes.SelectResult;
					theChannel.write(Message.create(theCmd.getId(),
							aResultOrAttachment,
							RDFTypes.SelectResult,
							aCxt,
							aResult));
					needsFinish = false;
				}
				else if (aIdxQuery.isGraph()) {
					final Object aResult = new ConnectionFinishGraphQueryResult((GraphQueryResult) aIdxQuery.execute(), aConn);
					MessageType aResultOrAttachment = aMessageType != null ? aMessageType : RDFTypes.GraphResult;
					theChannel.write(Message.create(theCmd.getId(),
							aResultOrAttachment,
							RDFTypes.GraphResult,
							aCxt,
							aResult));
					needsFinish = false;
				}
			}
			else if (aQuery instanceof UpdateQuery) {

				final UpdateQuery aUpdQuery = (UpdateQuery) aQuery;

				// Update results are sent as a Boolean payload, and with needsFinish still true
				// the connection is closed in finally after the write.
				final Object aResult = aUpdQuery.execute();
				theChannel.write(Message.create(theCmd.getId(),
						PrimitiveTypes.Boolean,
						PrimitiveTypes.Boolean,
						aCxt,
						aResult));
			}
			else {
				// Any other query kind is rejected, naming the type that SPARQLUtil reads from the
				// raw query text.
				throw new DrasatorException("Unsupported query type: " + SPARQLUtil.getType(aRequest.getQuery()));
			}
		} finally {
			if (needsFinish) {
				close(aConn);
			}
			else {
				ThreadContext.unbindSubject();
			}
		}
	}

	/**
	 * Builds the query as query() does but only sends its explain() text back; the connection is
	 * closed on every path.
	 */
	private void explainQuery(final Message<SPECConnectionContext, ?> theCmd, final Channel theChannel) throws MalformedQueryException, QueryEvaluationException, DatabaseConsistencyException, DatabaseException, DrasatorException {
		final QueryRequest aRequest = (QueryRequest) theCmd.getObject();

		final SPECConnectionContext aCxt = (SPECConnectionContext) theCmd.getContext();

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
	 * Assembles one Service resource. Its endpoint is theAddress plus "/query" and its language is
	 * SPARQL 1.1 Query. Each URI in FORMATS is listed as both input and result format, plus four
	 * SPARQL result formats. Reasoning, Waldo and ICV entries appear only when the kernel has each
	 * feature installed.
	 */
	public Graph getSSD(DatabaseConnection theConn, final String theAddress) throws MalformedQueryException, QueryEvaluationException {

		final GraphBuilder aGraphBuilder = new GraphBuilder();
		final ResourceBuilder aResourceBuilder = aGraphBuilder.instance(SSD.ontology().Service);
		aResourceBuilder.addProperty(SSD.ontology().endpoint, theAddress + "/query");
		aResourceBuilder.addProperty(SSD.ontology().supportedLanguage, SSD.ontology().SPARQL11Query);

		if (mKernel.get().REASONING_INSTALLED) {
			// With reasoning installed, OWL Direct is the default regime and five profiles are
			// listed: RDFS, QL, RL, EL and DL.
			aResourceBuilder.addProperty(SSD.ontology().defaultEntailmentRegime, OWL_Direct)
					.addProperty(SSD.ontology().supportedEntailmentProfile, P_RDFS)
					.addProperty(SSD.ontology().supportedEntailmentProfile, QL)
					.addProperty(SSD.ontology().supportedEntailmentProfile, RL)
					.addProperty(SSD.ontology().supportedEntailmentProfile, EL)
					.addProperty(SSD.ontology().supportedEntailmentProfile, DL);
		}

		for (URI aURI : FORMATS) {
			aResourceBuilder.addProperty(SSD.ontology().inputFormat, aURI)
					.addProperty(SSD.ontology().resultFormat, aURI);
		}

		aResourceBuilder.addProperty(SSD.ontology().resultFormat, SPARQL_Results_XML)
				.addProperty(SSD.ontology().resultFormat, SPARQL_Results_JSON)
				.addProperty(SSD.ontology().resultFormat, SPARQL_Results_CSV)
				.addProperty(SSD.ontology().resultFormat, SPARQL_Results_TSV);


		if (mKernel.get().WALDO_INSTALLED) {
			aResourceBuilder.addProperty(SSD.ontology().feature, SDF_Waldo);
			// Alongside the Waldo feature, the textMatch property function is advertised as an
			// extension function.
			aResourceBuilder.addProperty(SSD.ontology().extensionFunction, uri("http://jena.hpl.hp.com/ARQ/property#textMatch"));
		}

		if (mKernel.get().ICV_INSTALLED) {
			aResourceBuilder.addProperty(SSD.ontology().feature, SDF_ICV);
		}


		// The Dataset resource is created and linked as defaultDataset on every call; its graph
		// entries come only from the INCLUDE_DATASET block.
		final ResourceBuilder aDataset = aGraphBuilder.instance(SSD.ontology().Dataset);


		if (INCLUDE_DATASET) {

			final Query<TupleQueryResult> aQuery = theConn.select("select (count(?o) as ?size) where { ?s ?p ?o }", "tag:drasator:api:");
			TupleQueryResult aResult = aQuery.execute();
			try {
				long size = 0;
				// An empty result leaves the size at 0, and the size binding must be a Literal for
				// longValue to be read.
				if (aResult.hasNext()) {
					size = ((Literal) aResult.next().getValue("size")).longValue();
				}
				aDataset.addProperty(SSD.ontology().defaultGraph,
						aGraphBuilder.instance(SSD.ontology().Graph).addProperty(VoiD.ontology().triples, size));
			}
			finally {
				// This first result is closed quietly, while the later ones use close(), whose
				// errors propagate.
				AdunaIterations.closeQuietly(aResult);
			}

			// The count query is prepared once and bound to each distinct named graph in turn, so
			// N named graphs cost N+2 queries here. For example, graphs holding 3 and 5 triples
			// add two namedGraph entries with triples 3 and 5.
			final Query<TupleQueryResult> aNGQuery = theConn.select("select (count(?o) as ?size) where { graph ?g { ?s ?p ?o } }", "tag:drasator:api:");
			final Query<TupleQueryResult> aContextQuery = theConn.select("select distinct ?g where { graph ?g { ?s ?p ?o } }", "tag:drasator:api:");
			aResult = aContextQuery.execute();
			try {
				while (aResult.hasNext()) {
					final Resource ng = (Resource) aResult.next().getValue("g");
					aNGQuery.parameter("g", ng);
					TupleQueryResult aNGResult = aNGQuery.execute();
					try {
						long size = 0;
						if (aNGResult.hasNext()) {
							size = ((Literal) aNGResult.next().getValue("size")).longValue();
						}
						aDataset.addProperty(SSD.ontology().namedGraph,
								aGraphBuilder
										.instance(SSD.ontology().Graph)
										.addProperty(SSD.ontology().name, ng)
										.addProperty(VoiD.ontology().triples, size));
					} finally {
						// Each per-graph result is closed before the next graph is bound.
						aNGResult.close();
					}
				}
			}
			finally {
				aResult.close();
			}
		}
		aResourceBuilder.addProperty(SSD.ontology().defaultDataset, aDataset);
		return aGraphBuilder.graph();
	}

	/**
	 * An instance field, not static; the static constants it lists are initialized when the class
	 * loads, so their later position in the file does not matter. getSSD lists each of these eight
	 * URIs as both an input and a result format.
	 */
	Set<URI> FORMATS = ImmutableSet.<URI>builder().add(RDF_XML,
			_Turtle,
			N3,
			N_Triples,
			_NQuads,
			_Trig,
			_Trix,
			JSON_LD)
			.build();

	/**
	 * URIs from the W3C format namespace; getSSD uses some of them directly and others through
	 * FORMATS.
	 */
	public static final URI Format = uri("http://www.w3.org/ns/formats/Format");
	public static final URI media_type = uri("http://www.w3.org/ns/formats/media_type");
	public static final URI preferred_suffix = uri("http://www.w3.org/ns/formats/preferred_suffix");
	public static final URI RDF_XML = uri("http://www.w3.org/ns/formats/RDF_XML");
	public static final URI _Turtle = uri("http://www.w3.org/ns/formats/Turtle");
	public static final URI N3 = uri("http://www.w3.org/ns/formats/N3");
	public static final URI N_Triples = uri("http://www.w3.org/ns/formats/N_Triples");
	public static final URI OWL_XML = uri("http://www.w3.org/ns/formats/OWL_XML");
	public static final URI OWL_Functional = uri("http://www.w3.org/ns/formats/OWL_Functional");
	public static final URI OWL_Manchester = uri("http://www.w3.org/ns/formats/OWL_Manchester");
	public static final URI POWDER = uri("http://www.w3.org/ns/formats/POWDER");
	public static final URI POWDER_S = uri("http://www.w3.org/ns/formats/POWDER-S");
	public static final URI RDFa = uri("http://www.w3.org/ns/formats/RDFa");
	public static final URI RIF_XML = uri("http://www.w3.org/ns/formats/RIF_XML");
	public static final URI SPARQL_Results_XML = uri("http://www.w3.org/ns/formats/SPARQL_Results_XML");
	public static final URI SPARQL_Results_JSON = uri("http://www.w3.org/ns/formats/SPARQL_Results_JSON");
	public static final URI SPARQL_Results_CSV = uri("http://www.w3.org/ns/formats/SPARQL_Results_CSV");
	public static final URI SPARQL_Results_TSV = uri("http://www.w3.org/ns/formats/SPARQL_Results_TSV");
	public static final URI _NQuads = uri("http://www.w3.org/ns/formats/NQuads");
	public static final URI _Trig = uri("http://www.w3.org/ns/formats/Trig");
	public static final URI _Trix = uri("http://www.w3.org/ns/formats/Trix");
	public static final URI JSON_LD = uri("http://www.w3.org/ns/formats/JSON_LD");



	/**
	 * OWL 2 profile URIs; getSSD advertises DL, RL, EL, QL and RDFS as supported entailment
	 * profiles when reasoning is installed.
	 */
	public static final URI Profile = uri("http://www.w3.org/ns/owl-profile/Profile");
	public static final URI DL = uri("http://www.w3.org/ns/owl-profile/DL");
	public static final URI RL = uri("http://www.w3.org/ns/owl-profile/RL");
	public static final URI EL = uri("http://www.w3.org/ns/owl-profile/EL");
	public static final URI QL = uri("http://www.w3.org/ns/owl-profile/QL");
	public static final URI Full = uri("http://www.w3.org/ns/owl-profile/Full");
	public static final URI P_RDFS = uri("http://www.w3.org/ns/owl-profile/RDFS");

	/**
	 * Entailment regime URIs; OWL_Direct is the default regime that getSSD reports when reasoning
	 * is installed.
	 */
	public static final URI Simple = uri("http://www.w3.org/ns/entailment/Simple");
	public static final URI RDF = uri("http://www.w3.org/ns/entailment/RDF");
	public static final URI RDFS = uri("http://www.w3.org/ns/entailment/RDFS");
	public static final URI D = uri("http://www.w3.org/ns/entailment/D");
	public static final URI OWL_Direct = uri("http://www.w3.org/ns/entailment/OWL-Direct");
	public static final URI OWL_RDF_Based = uri("http://www.w3.org/ns/entailment/OWL-RDF-Based");
	public static final URI RIF = uri("http://www.w3.org/ns/entailment/RIF");

	/**
	 * tag: URIs naming the Waldo and ICV features in the service description.
	 */
	public static final URI SDF_Waldo = uri("tag:drasator:feature:waldo");
	public static final URI SDF_ICV = uri("tag:drasator:feature:ICV");
}
