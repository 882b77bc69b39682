/*
 * Client for the versioning side of the protocol, which turns each call into one RPC message and
 * sends it over an existing SPEC client. Version queries (ask, graph and select) all send the same
 * Query packet with a QueryRequest body under a read context, and only the result type differs.
 * Commit, tag and revert calls send their arguments as a string or string list under a write
 * context through the delegate client. Every method lets a ClientException pass through unchanged
 * and wraps any other exception in a new ClientException.
 */
package com.selrobex.drasator.protocols.snarl.client;

import com.selrobex.common.openrdf.query.BooleanQueryResult;
import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.drasator.protocols.QueryRequest;
import com.selrobex.drasator.protocols.RpcContexts;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.SPECMessageTypes;
import com.selrobex.drasator.protocols.client.ReadOnlySPECClient;
import com.selrobex.drasator.protocols.client.SPECClient;
import com.selrobex.drasator.protocols.spec.client.versioning.SPECVersioningClient;
import com.selrobex.drasator.protocols.versioning.VersioningPacketType;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Map;

import org.openrdf.model.IRI;
import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Value;
import org.openrdf.query.Dataset;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.rio.RDFFormat;

/**
 * Read-only base class wrapping the SPEC client passed in; queries go through the inherited
 * execute, while write operations call delegate().execute directly.
 */
final class SNARLVersioningClient extends ReadOnlySPECClient<SPECMessageContext> implements SPECVersioningClient {

    protected SNARLVersioningClient(SPECClient<SPECMessageContext> theClient) {
        super(theClient);
    }

    /**
     * Answers a boolean version query by reading the single value from the server's
     * BooleanQueryResult.
     */
    @Override
    public boolean askVersions(SPECMessageContext theContext, String theQuery, String theBaseURI,
            long theLimit, long theOffset, Map<String, Value> theBindings, Dataset theDataset)
            throws ClientException {

        Message<SPECMessageContext, QueryRequest> aPacket = Message.create(
                VersioningPacketType.Query, SPECMessageTypes.QueryRequest,
                RpcContexts.toReadContext(theContext),
                newQueryRequest(theQuery, theBaseURI, theLimit, theOffset, theBindings, theDataset));

        // Any exception from sending, reading or closing ends up in the catch below.
        try {
            Message<SPECMessageContext, BooleanQueryResult> aResult = execute(aPacket);

            boolean aBool;
            try {
                // The boolean is taken from the first call to next() on the result.
                aBool = aResult.getObject().next();
            }
            finally {
                // Closing in finally releases the result even when next() throws.
                aResult.getObject().close();
            }
            return aBool;
        }
        catch (Exception e) {
            // A ClientException is rethrown as is, so callers do not see it wrapped twice;
            // anything else, runtime exceptions included, becomes the cause of a new
            // ClientException.
            Throwables.propagateIfInstanceOf(e, ClientException.class);
            throw new ClientException(e);
        }
    }

    @Override
    public void commit(SPECMessageContext theContext, String theMessage) throws ClientException {
        // The commit message travels as a single String payload, and the write context marks the
        // request as a change rather than a read.
        Message<SPECMessageContext, ?> aPacket = Message.create(
                VersioningPacketType.CommitMsg, PrimitiveTypes.String,
                RpcContexts.toWriteContext(theContext),
                theMessage);

        try {
            // The Boolean reply is fetched but its value is not checked, so only an exception
            // signals that the commit failed.
            Message<SPECMessageContext, Boolean> aResult = delegate().execute(aPacket);
            aResult.getObject();
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, ClientException.class);
            throw new ClientException(e);
        }
    }

    @Override
    public void export(SPECMessageContext theContext, Collection<Resource> theContexts, RDFFormat theFormat, Iterable<Namespace> theNamespaces, OutputStream theOutput, File theObfConfig) throws ClientException {
        // Client-side export is not supported here; calling it always throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public String serverExport(SPECMessageContext theContext, Collection<Resource> theContexts, RDFFormat theFormat, File theObfConfig) throws ClientException {
        // Server-side export likewise always throws UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    /**
     * Sends the same Query packet as askVersions but expects a graph result.
     */
    @Override
    public GraphQueryResult graphVersions(SPECMessageContext theContext, String theQuery, String theBaseURI,
            long theLimit, long theOffset, Map<String, Value> theBindings, Dataset theDataset)
            throws ClientException {

        Message<SPECMessageContext, QueryRequest> aPacket = Message.create(
                VersioningPacketType.Query, SPECMessageTypes.QueryRequest,
                RpcContexts.toReadContext(theContext),
                newQueryRequest(theQuery, theBaseURI, theLimit, theOffset, theBindings, theDataset));

        try {
            Message<SPECMessageContext, GraphQueryResult> aResult = execute(aPacket);

            // The result is returned still open, which leaves closing it to the caller.
            return aResult.getObject();
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, ClientException.class);
            throw new ClientException(e);
        }
    }

    /**
     * Same request as the other query methods, typed for a tuple result.
     */
    @Override
    public TupleQueryResult selectVersions(SPECMessageContext theContext, String theQuery, String theBaseURI,
            long theLimit, long theOffset, Map<String, Value> theBindings, Dataset theDataset) throws ClientException {

        Message<SPECMessageContext, QueryRequest> aPacket = Message.create(
                VersioningPacketType.Query, SPECMessageTypes.QueryRequest,
                RpcContexts.toReadContext(theContext),
                newQueryRequest(theQuery, theBaseURI, theLimit, theOffset, theBindings, theDataset));

        try {
            final Message<SPECMessageContext, TupleQueryResult> aResult = execute(aPacket);

            // As with graphVersions, the tuple result is handed back unclosed for the caller to
            // iterate and close.
            return aResult.getObject();
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, ClientException.class);
            throw new ClientException(e);
        }
    }
    
    /**
     * Create a new {@link QueryRequest} object, used for requesting information about the versions.
     *
     * @param theQuery The query
     * @param theBaseURI The base URI to use during the query
     * @param theLimit The limit to use for the query
     * @param theOffset The offset to use for the query
     * @param theBindings Any specific variable bindings
     * @param theDataset The dataset to use
     * @return The query request object
     */
    private QueryRequest newQueryRequest(String theQuery, String theBaseURI,
                                         long theLimit, long theOffset,
                                         Map<String, Value> theBindings,
                                         Dataset theDataset) {
        // A null or empty base URI falls back to "tag:drasator:api:", so the request always carries
        // a non-empty base.
        return QueryRequest.newBuilder()
                .query(theQuery)
                .base(Strings.isNullOrEmpty(theBaseURI) ? "tag:drasator:api:" : theBaseURI)
                .bindings(theBindings)
                .limit(theLimit)
                .offset(theOffset)
                .dataset(theDataset)
                .build();
    }

    /**
     * Tags a version by sending its IRI string and the tag name as a two-element list.
     */
    @Override
    public void createTag(SPECMessageContext theContext, IRI theVersion, String theTag)
            throws ClientException {

        // The list order (version first, then tag) is the positional contract the receiver relies
        // on; swapping the elements would tag the wrong value.
        Message<SPECMessageContext, ?> aPacket = Message.create(
                VersioningPacketType.CreateTag,
                PrimitiveTypes.ListStrings,
                RpcContexts.toWriteContext(theContext),
                Lists.newArrayList(theVersion.stringValue(), theTag));

        try {
            Message<SPECMessageContext, Boolean> aResult = delegate().execute(aPacket);

            // The reply is read only to surface failures; the Boolean itself is ignored.
            aResult.getObject();
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, ClientException.class);
            throw new ClientException(e);
        }
    }

    /**
     * Deletes a tag by name, sent as a one-element string list to match the ListStrings payload
     * type.
     */
    @Override
    public void deleteTag(SPECMessageContext theContext, String theTag)
            throws ClientException {

        Message<SPECMessageContext, ?> aPacket = Message.create(
                VersioningPacketType.DeleteTag,
                PrimitiveTypes.ListStrings,
                RpcContexts.toWriteContext(theContext),
                Lists.newArrayList(theTag));

        try {
            Message<SPECMessageContext, Boolean> aResult = delegate().execute(aPacket);

            aResult.getObject();
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, ClientException.class);
            throw new ClientException(e);
        }
    }

    /**
     * Reverts by sending a three-element list in fixed order: from-version IRI, to-version IRI,
     * then the message.
     */
    @Override
    public void revert(SPECMessageContext theContext, IRI theFromVersion, IRI theToVersion, String theMsg) throws ClientException {
        Message<SPECMessageContext, ?> aPacket = Message.create(
                VersioningPacketType.Revert,
                PrimitiveTypes.ListStrings,
                RpcContexts.toWriteContext(theContext),
                Lists.newArrayList(theFromVersion.stringValue(), theToVersion.stringValue(), theMsg));

        try {
            Message<SPECMessageContext, Boolean> aResult = delegate().execute(aPacket);

            // Only exceptions report failure; the returned Boolean is not inspected.
            aResult.getObject();
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, ClientException.class);
            throw new ClientException(e);
        }
    }

}
