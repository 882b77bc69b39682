/*
 * Runs Graph Store Protocol messages against the database and writes one reply per handled message
 * to the channel. handleMessage dispatches on the numeric message value to the get, modify (PUT),
 * append (POST), delete and check (HEAD) handlers. The handlers other than get call contextExists
 * to learn whether the target graph is present. They reply with a Boolean or, after a PUT creates
 * a graph, its IRI String, which GraphMessageResponseBodyEncoder maps to statuses. In every
 * handler an unknown database yields a false reply, and any other failure is rethrown as a
 * DrasatorException.
 */
package com.selrobex.drasator.protocols.http.server.spec;

import com.selrobex.common.openrdf.query.BooleanQueryResult;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.common.protocols.rpc.RDFTypes;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.http.ResourceAndGraphList;
import com.selrobex.drasator.protocols.server.ConnectionFinishGraphQueryResult;
import com.selrobex.drasator.protocols.server.KernelServerFunction;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.server.UnknownDatabaseException;
import com.google.common.base.Throwables;
import com.google.common.collect.Range;
import com.google.inject.Inject;
import com.google.inject.Provider;

import io.netty.channel.Channel;

import java.util.List;

import org.openrdf.model.Resource;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;

/**
 * A {@link com.selrobex.drasator.protocols.server.KernelServerFunction}
 *
 * An implementation of the Graph Store HTTP Protocol; the HTTP endpoint is added as part of {@link GraphRoutes}
 */
public final class GraphStoreAPIServerFunction extends KernelServerFunction {
    @Inject
    protected GraphStoreAPIServerFunction(final Provider<Kernel> theKernel) {
        super(theKernel);
    }

    /**
     * Message values this function is registered for come from GraphStoreMessageType.
     */
    public Range<Integer> getMessageRange() {
        return GraphStoreMessageType.VALUE_RANGE;
    }

    public boolean canHandle(MessageType theType) {
        return GraphStoreMessageType.contains(theType);
    }

    public void handleMessage(Message<SPECMessageContext, ?> thePacket, Channel theChannel) throws Exception {
        // values of the GraphStoreMessageType constants
        switch (thePacket.getMessageType().value()) {
            case 600:
                getGraphStore(thePacket, theChannel);
                break;
            case 601:
                modifyGraphStore(thePacket, theChannel);
                break;
            case 602:
                appendGraphStore(thePacket, theChannel);
                break;
            case 603:
                deleteGraphStore(thePacket, theChannel);
                break;
            case 604:
                checkGraphStore(thePacket, theChannel);
                break;
            // Any other value writes no reply at all.
            default:
        }
    }

    private void getGraphStore(Message<SPECMessageContext, ?> thePacket, Channel theChannel) throws Exception {
        final SPECMessageContext aCxt = thePacket.getContext();
        // The payload is the graph name produced by ResourceRequestBodyDecoder; it may be null.
        final Resource aResource = (Resource) thePacket.getObject();
        // Declared outside the try because on success the connection is not closed here but
        // handed, with the result, to ConnectionFinishGraphQueryResult.
        DatabaseConnection aConn = null;
        try {
            aConn = getConnection(aCxt, true);

            Query<GraphQueryResult> aIndexQuery;
            // The default graph, or no graph, uses an unrestricted pattern.
            if (aResource == null || aResource.equals(Contexts.DEFAULT)) {
                aIndexQuery = aConn.createQuery("CONSTRUCT WHERE { ?s ?p ?o }", "tag:drasator:api:");
            }
            else {
                // For a named graph, binding ?g limits the constructed triples to that graph.
                aIndexQuery = aConn.createQuery("CONSTRUCT { ?s ?p ?o } WHERE { GRAPH ?g { ?s ?p ?o } }", "tag:drasator:api:");
                aIndexQuery.parameter("g", aResource);
            }

            ConnectionFinishGraphQueryResult aResult = new ConnectionFinishGraphQueryResult((GraphQueryResult) aIndexQuery.execute(), aConn);
            theChannel.writeAndFlush(Message.create(thePacket.getId(),
                                                    RDFTypes.GraphResult,
                                                    RDFTypes.GraphResult,
                                                    thePacket.getContext(),
                                                    aResult));
        }
        catch (UnknownDatabaseException e) {
            sendBoolResponse(thePacket.getId(), theChannel, aCxt, thePacket.getMessageType(), false);
        }
        catch (Exception e) {
            // The connection is closed only on this failure path, since on success it travels with
            // the result.
            if (aConn != null) {
                aConn.close();
            }

            // A DrasatorException passes through unchanged; anything else is wrapped.
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    private void deleteGraphStore(Message<SPECMessageContext, ?> thePacket, Channel theChannel) throws Exception {
        final SPECMessageContext aCxt = thePacket.getContext();
        final Resource aResource = (Resource) thePacket.getObject();
        // Delete clears the graph only when contextExists reports it present; the reply is that
        // flag, so a missing graph gives 404.
        try (DatabaseConnection aConn = getConnection(aCxt, true)) {
            boolean contextExisted = contextExists(aConn, aResource);
            if (contextExisted) {
                aConn.begin();
                // contextExists treats null and the default graph as present, so a request without
                // a graph always clears the default graph and replies true.
                aConn.clearContext(aResource != null ? aResource : Contexts.DEFAULT);
                aConn.commit();
            }
            sendBoolResponse(thePacket.getId(), theChannel, aCxt, thePacket.getMessageType(), contextExisted);
        }
        catch (UnknownDatabaseException e) {
            sendBoolResponse(thePacket.getId(), theChannel, aCxt, thePacket.getMessageType(), false);
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    private void checkGraphStore(Message<SPECMessageContext, ?> thePacket, Channel theChannel) throws Exception {
        final SPECMessageContext aCxt = thePacket.getContext();
        final Resource aResource = (Resource) thePacket.getObject();
        // HEAD only reports existence and changes nothing.
        try (DatabaseConnection aConn = getConnection(aCxt, true)) {
            boolean contextExisted = contextExists(aConn, aResource);
            sendBoolResponse(thePacket.getId(), theChannel, aCxt, thePacket.getMessageType(), contextExisted);
        }
        catch (UnknownDatabaseException e) {
            sendBoolResponse(thePacket.getId(), theChannel, aCxt, thePacket.getMessageType(), false);
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    private void modifyGraphStore(Message<SPECMessageContext, ?> thePacket, Channel theChannel) throws Exception {
        final SPECMessageContext aCxt = thePacket.getContext();
        final ResourceAndGraphList aResourceAndGraph = (ResourceAndGraphList) thePacket.getObject();
        final Resource aResource = aResourceAndGraph.getResource();
        // PUT uses only the first decoded source; the decoder always supplies at least one for a
        // non-multipart body.
        final StatementSource aSource = aResourceAndGraph.getGraphList().get(0);
        try (DatabaseConnection aConn = getConnection(aCxt, true)) {
            boolean contextExisted = contextExists(aConn, aResource);

            // Clear and add share one begin/commit, so the old graph contents are replaced by the
            // new ones in a single transaction.
            aConn.begin();
            if (contextExisted) {
                aConn.clearContext(aResource != null ? aResource : Contexts.DEFAULT);
            }
            aConn.add(aSource);
            aConn.commit();

            // Replacing an existing graph replies true (200); a new graph replies with its IRI,
            // which the encoder turns into 201 with Location. The else branch never sees a null
            // resource, because contextExists returns true for null.
            if (contextExisted) {
                sendBoolResponse(thePacket.getId(), theChannel, aCxt, thePacket.getMessageType(), contextExisted);
            }
            else {
                sendStringResponse(theChannel, thePacket.getId(), aCxt, thePacket.getMessageType(), aResource.stringValue());
            }
        }
        catch (UnknownDatabaseException e) {
            sendBoolResponse(thePacket.getId(), theChannel, aCxt, thePacket.getMessageType(), false);
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    private void appendGraphStore(Message<SPECMessageContext, ?> thePacket, Channel theChannel) throws Exception {
        final SPECMessageContext aCxt = thePacket.getContext();
        final ResourceAndGraphList aResourceAndGraph = (ResourceAndGraphList) thePacket.getObject();
        Resource aResource = aResourceAndGraph.getResource();
        final List<StatementSource> aSources = aResourceAndGraph.getGraphList();
        try (DatabaseConnection aConn = getConnection(aCxt, true)) {
            boolean contextExists = contextExists(aConn, aResource);

            // POST adds only to a graph that already exists; otherwise nothing is written and
            // false yields 404. The default graph always counts as existing, so appends to it
            // always proceed.
            if (contextExists) {
                aConn.begin();
                for (StatementSource ss : aSources) {
                    aConn.add(ss);
                }
                aConn.commit();
            }

            sendBoolResponse(thePacket.getId(), theChannel, aCxt, thePacket.getMessageType(), contextExists);
        }
        catch (UnknownDatabaseException e) {
            sendBoolResponse(thePacket.getId(), theChannel, aCxt, thePacket.getMessageType(), false);
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    /**
     * Null, default or wildcard contexts count as present without a query; a named graph is
     * present only if it holds at least one statement, so an empty named graph counts as missing.
     */
    private boolean contextExists(DatabaseConnection theConn, final Resource theContext) throws QueryEvaluationException, MalformedQueryException {
        if (theContext == null || Contexts.isDefaultGraphOrWildcard(theContext)) {
            return true;
        }
        else {
            String aQuery = "ask { GRAPH ?g { ?s ?p ?o } }";
            Query<BooleanQueryResult> aIndexQuery = theConn.createQuery(aQuery, "tag:drasator:api:");
            aIndexQuery.parameter("g", theContext);
            BooleanQueryResult aResult = aIndexQuery.execute();

            try {
                // The hasNext check guards against an empty result; the result is closed in every
                // case.
                return aResult.hasNext() && aResult.next();
            }
            finally {
                aResult.close();
            }
        }
    }

}
