/*
 * Dispatches authenticated versioning requests to one of five operations, chosen by the message
 * type value: setting the commit message, querying version history, reverting between two
 * versions, and creating or deleting a tag. handleMessage opens a database connection and checks
 * that it supports versioning. Its finally block closes that connection unless the query branch
 * has handed it to a streamed result. The non-query operations read their arguments from the
 * message payload, call the versioning database, and reply with an acknowledgement or a true
 * boolean response. Query requests are built through the versioning database's query factory and
 * answered with ask, select or graph results.
 */
package com.selrobex.drasator.protocols.spec.server.versioning;

import com.selrobex.common.openrdf.query.BooleanQueryResult;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.common.protocols.rpc.RDFTypes;
import com.selrobex.common.protocols.rpc.RPCConsts;
import com.selrobex.common.protocols.server.rpc.ServerFunction;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseConsistencyException;
import com.selrobex.drasator.db.DatabaseException;
import com.selrobex.drasator.protocols.QueryRequest;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.server.ConnectionFinishBooleanQueryResult;
import com.selrobex.drasator.protocols.server.ConnectionFinishGraphQueryResult;
import com.selrobex.drasator.protocols.server.ConnectionFinishTupleQueryResult;
import com.selrobex.drasator.protocols.server.KernelServerFunction;
import com.selrobex.drasator.protocols.versioning.VersioningPacketType;
import com.selrobex.drasator.query.IndexQuery;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.QueryFactory;
import com.selrobex.drasator.versioning.ConnectableVersioningConnection;
import com.google.common.collect.Range;
import com.google.inject.Inject;
import com.google.inject.Provider;

import io.netty.channel.Channel;

import java.util.List;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.util.ThreadContext;
import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.query.Binding;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryResult;
import org.openrdf.query.TupleQueryResult;

/**
 * Handles versioning requests: commit messages, version history queries, reverts and tags.
 */
final class VersioningServerFunction extends KernelServerFunction implements ServerFunction<SPECMessageContext> {

    @Inject
    VersioningServerFunction(Provider<Kernel> theKernel) {
        super(theKernel);
    }

    /**
     * The range of message type values this function is registered for, taken from
     * VersioningPacketType; the switch below handles 900 through 904.
     */
    @Override
    public Range<Integer> getMessageRange() {
        return VersioningPacketType.VALUE_RANGE;
    }

    @Override
    public boolean canHandle(MessageType theType) {
        return VersioningPacketType.contains(theType);
    }

    @Override
    public void handleMessage(Message<SPECMessageContext, ?> thePacket, Channel theChannel) throws Exception {
        // Authentication is checked before a connection is opened; the try block, and so
        // closeAndLogout, is only reached after this returns.
        assertAuthenticated();

        // Only the query branch can clear this. Once a query result has been written, the result
        // owns this connection and closes it when it is finished.
        boolean needsClose = true;
        // Declared outside the try so the finally block can close it; it is still null there if
        // getConnection throws.
        DatabaseConnection aDbConn = null;

        try {
            aDbConn = getConnection(thePacket.getContext(), true);
            ConnectableVersioningConnection aVersioningConn = aDbConn.as(ConnectableVersioningConnection.class)
                                                                     .orNull();

            // A database without versioning fails here, before any dispatch; the finally block
            // still closes the connection.
            if (aVersioningConn == null) {
                throw new DrasatorException("Cannot query version history, versioning is not enabled for this database");
            }

            // A type value outside 900 to 904 matches no case, so nothing is sent back and the
            // connection is closed in finally.
            switch (thePacket.getMessageType().value()) {
                // query
                case 901:
                    // query returns false only when it wrote a result that now holds the
                    // connection, which skips the close below.
                    needsClose = query(thePacket, aDbConn, aVersioningConn, theChannel);
                    break;

                // commit message
                case 900:
                    commitMsg(thePacket, aDbConn, aVersioningConn, theChannel);
                    break;

                // revert
                case 902:
                    revert(thePacket, aDbConn, aVersioningConn, theChannel);
                    break;

                // create tag
                case 903:
                    createTag(thePacket, aVersioningConn, theChannel);
                    break;

                // delete tag
                case 904:
                    deleteTag(thePacket, aVersioningConn, theChannel);
                    break;
            }
        }
        finally {
            if (needsClose) {
                closeAndLogout(aDbConn);
            }
        }
    }

    private void commitMsg(Message<SPECMessageContext, ?> theCmd, DatabaseConnection theDbConn, ConnectableVersioningConnection theConn, Channel theChannel) throws DrasatorException {
        // The payload is cast directly to the commit message string; setCommitMessage runs before
        // the acknowledgement, so a failure there sends no ack.
        String aCommitMsg = (String) theCmd.getObject();
        theConn.getVersioningDb().setCommitMessage(aCommitMsg);

        SPECMessageContext aCxt = theCmd.getContext();
        sendAck(theCmd.getId(), theChannel, aCxt, VersioningPacketType.CommitMsg);
    }

    private void revert(Message<SPECMessageContext, ?> theCmd, DatabaseConnection theDbConn, ConnectableVersioningConnection theConn, Channel theChannel) throws MalformedQueryException, DatabaseConsistencyException, DatabaseException, QueryEvaluationException, DrasatorException {
        // The payload is a list of at least three strings in fixed order: source version URI,
        // target version URI, message. A shorter list throws from List.get before any revert
        // happens.
        List<String> aRequest = (List<String>) theCmd.getObject();
        URI aFromVersion = Values.uri(aRequest.get(0));
        URI aToVersion = Values.uri(aRequest.get(1));
        String aMsg = aRequest.get(2);

        SPECMessageContext aCxt = theCmd.getContext();

        // Both the full database connection and the versioning view are used. The true response is
        // only sent once revert returns without throwing.
        theConn.getVersioningDb().revert(theDbConn, aFromVersion, aToVersion, aMsg);

        sendBoolResponse(theCmd.getId(), theChannel, aCxt, VersioningPacketType.Revert, true);
    }

    private void createTag(Message<SPECMessageContext, ?> theCmd, ConnectableVersioningConnection theConn, Channel theChannel) throws MalformedQueryException, DatabaseConsistencyException, DatabaseException, QueryEvaluationException, DrasatorException {
        // Index 0 is the version URI and index 1 the tag text, which becomes a plain literal.
        List<String> aRequest = (List<String>) theCmd.getObject();
        URI aVersion = Values.uri(aRequest.get(0));
        Literal aTag = Values.literal(aRequest.get(1));

        SPECMessageContext aCxt = theCmd.getContext();
        theConn.getVersioningDb().createTag(aVersion, aTag);
        sendBoolResponse(theCmd.getId(), theChannel, aCxt, VersioningPacketType.CreateTag, true);
    }

    private void deleteTag(Message<SPECMessageContext, ?> theCmd, ConnectableVersioningConnection theConn, Channel theChannel) throws MalformedQueryException, DatabaseConsistencyException, DatabaseException, QueryEvaluationException, DrasatorException {
        List<String> aRequest = (List<String>) theCmd.getObject();
        // The single entry is the tag text, turned into a literal the same way createTag does.
        Literal aTag = Values.literal(aRequest.get(0));

        SPECMessageContext aCxt = theCmd.getContext();
        theConn.getVersioningDb().deleteTag(aTag);
        sendBoolResponse(theCmd.getId(), theChannel, aCxt, VersioningPacketType.DeleteTag, true);
    }

    private boolean query(Message<SPECMessageContext, ?> theCmd, DatabaseConnection theDbConn, ConnectableVersioningConnection theConn, Channel theChannel) throws MalformedQueryException, DatabaseConsistencyException, DatabaseException, QueryEvaluationException, DrasatorException {
        QueryRequest aRequest = (QueryRequest) theCmd.getObject();

        SPECMessageContext aCxt = theCmd.getContext();

        // Read once up front; when set, it replaces the default response message type for every
        // result kind below.
        MessageType aMessageType = theChannel.attr(RPCConsts.ATTACHMENT_TYPE).get();

        // Starts true, so an exception, or a query that is none of ask, select or graph, leaves
        // the connection for handleMessage to close.
        boolean needsClose = true;

        try {
            // Binds the current subject to this thread while the query is built and executed.
            ThreadContext.bind(SecurityUtils.getSubject());

            // The query is created from the versioning database's factory rather than the plain
            // connection. Anything other than an IndexQuery is rejected, with the request's SPARQL
            // type in the error.
            Query aQuery = toQuery(theConn.getVersioningDb().getQueryFactory(), aRequest);
            if (!(aQuery instanceof IndexQuery)) {
                throw new DrasatorException("Unsupported query type: " + SPARQLUtil.getType(aRequest.getQuery()));
            }

            @SuppressWarnings("unchecked")
            IndexQuery<? extends QueryResult> aIdxQuery = (IndexQuery<? extends QueryResult>) aQuery;

            // -1 is passed for a missing limit or offset; for example, a request with limit 10 and
            // no offset gives limit(10).offset(-1).
            aIdxQuery.limit(aRequest.hasLimit() ? aRequest.getLimit() : -1L)
                     .offset(aRequest.hasOffset() ? aRequest.getOffset() : -1L);

            Object aResult;
            MessageType aMsgType;

            // the channel's attachment type, when present, is used as the response message type

            if (aIdxQuery.isAsk()) {
                aResult = new ConnectionFinishBooleanQueryResult((BooleanQueryResult) aIdxQuery.execute(), theDbConn);

                // With no attachment type the message type is AskResult; with one set, that
                // attachment is used while AskResult is still passed as the third argument.
                aMsgType = aMessageType != null ? aMessageType : RDFTypes.AskResult;

                theChannel.write(Message.create(theCmd.getId(), aMsgType, RDFTypes.AskResult, aCxt, aResult));

                // The written result was constructed with theDbConn, so returning false keeps
                // handleMessage from closing it.
                needsClose = false;
            }
            else if (aIdxQuery.isSelect()) {
                aResult = new ConnectionFinishTupleQueryResult((TupleQueryResult) aIdxQuery.execute(), theDbConn);

                // Same choice as the ask branch, with SelectResult as the default.
                aMsgType = aMessageType != null ? aMessageType : RDFTypes.SelectResult;

                theChannel.write(Message.create(theCmd.getId(), aMsgType, RDFTypes.SelectResult, aCxt, aResult));

                needsClose = false;
            }
            else if (aIdxQuery.isGraph()) {
                aResult = new ConnectionFinishGraphQueryResult((GraphQueryResult) aIdxQuery.execute(), theDbConn);

                // Same choice as the ask branch, with GraphResult as the default.
                aMsgType = aMessageType != null ? aMessageType : RDFTypes.GraphResult;

                theChannel.write(Message.create(theCmd.getId(), aMsgType, RDFTypes.GraphResult, aCxt, aResult));

                needsClose = false;
            }
        }
        finally {
            // The subject is unbound only when a result was written; on every other path it is
            // still bound when control returns to handleMessage.
            if (!needsClose) {
                ThreadContext.unbindSubject();
            }
        }

        return needsClose;
    }

    private <T> Query<T> toQuery(QueryFactory theConn, QueryRequest theRequest) throws MalformedQueryException {
        // The request's base URI is used when parsing. Each request binding is then set as a named
        // parameter, and the dataset is applied last.
        Query<T> aQuery = theConn.createQuery(theRequest.getQuery(), theRequest.getBaseURI());

        for (Binding aBinding : theRequest.getBindings()) {
            aQuery.parameter(aBinding.getName(), aBinding.getValue());
        }

        aQuery.dataset(theRequest.getDataset());

        return aQuery;
    }
}
