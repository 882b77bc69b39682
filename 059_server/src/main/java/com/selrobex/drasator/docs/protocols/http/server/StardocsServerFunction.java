/*
 * Runs the document-store operations for incoming request messages and writes each reply back on
 * the channel. handleMessage checks authentication, opens a database connection and binds the
 * document-store view to it. It then checks the read or write permission on the database and
 * dispatches on the message type. Write operations run in a transaction that is committed before
 * the reply is sent. On any failure a still-active transaction is rolled back and the exception is
 * rethrown. The connection is closed and the user logged out on every path. Replies are encoded by
 * StardocsMessageResponseEncoder.
 */
package com.selrobex.drasator.docs.protocols.http.server;

import com.selrobex.common.base.Pair;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.common.util.Tuple;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.docs.StardocsException;
import com.selrobex.drasator.docs.db.ConnectableStardocsConnection;
import com.selrobex.drasator.docs.protocols.http.StardocsDatatypes;
import com.selrobex.drasator.docs.protocols.http.StardocsMessageType;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.http.server.HTTPConnectionContext;
import com.selrobex.drasator.protocols.server.KernelServerFunction;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.ShiroUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.inject.Inject;
import com.google.inject.Provider;

import io.netty.channel.Channel;

import java.io.File;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.openrdf.model.IRI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class StardocsServerFunction extends KernelServerFunction {

    private static final Logger LOGGER = LoggerFactory.getLogger(StardocsServerFunction.class);

    /**
     * The kernel is obtained through a Provider and handed to the base class.
     */
    @Inject
    protected StardocsServerFunction(final Provider<Kernel> theKernel) {
        super(theKernel);
    }

    @Override
    public Range<Integer> getMessageRange() {
        return StardocsMessageType.range();
    }

    @Override
    public boolean canHandle(final MessageType theType) {
        // Uses the same range as getMessageRange, so every message type in that range is routed
        // here.
        return StardocsMessageType.range().contains(theType.value());
    }

    @Override
    public void handleMessage(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws Exception {
        // Runs before a connection is opened, so an unauthenticated request opens none.
        assertAuthenticated();

        StardocsMessageType aMessageType = (StardocsMessageType) thePacket.getMessageType();

        DatabaseConnection aConn = null;
        try {
            aConn = getConnection(thePacket.getContext(), true);

            // The document-store view is then given the database connection, so its operations use
            // that connection and its transaction.
            ConnectableStardocsConnection aDocsConn = aConn.as(ConnectableStardocsConnection.class).get();
            aDocsConn.setConnection(aConn);

            switch (aMessageType) {
                case ClearStore: {
                    // Every write operation needs WRITE on the database named in the context, and
                    // reads need READ; a failed check throws into the rollback path below.
                    ShiroUtils.require(ActionType.WRITE, CoreResourceType.DATABASE, thePacket.getContext().getDatabase());
                    clearStore(thePacket, aConn, aDocsConn, theChannel);
                    break;
                }
                case ModifyDocument: {
                    ShiroUtils.require(ActionType.WRITE, CoreResourceType.DATABASE, thePacket.getContext().getDatabase());
                    modifyDocument(thePacket, aConn, aDocsConn, theChannel);
                    break;
                }
                case GetDocument: {
                    ShiroUtils.require(ActionType.READ, CoreResourceType.DATABASE, thePacket.getContext().getDatabase());
                    getDocument(thePacket, aDocsConn, theChannel);
                    break;
                }
                case RemoveDocument: {
                    ShiroUtils.require(ActionType.WRITE, CoreResourceType.DATABASE, thePacket.getContext().getDatabase());
                    removeDocument(thePacket, aConn, aDocsConn, theChannel);
                    break;
                }
                case GetStoreSize: {
                    ShiroUtils.require(ActionType.READ, CoreResourceType.DATABASE, thePacket.getContext().getDatabase());
                    getStoreSize(thePacket, aDocsConn, theChannel);
                    break;
                }
                default:
                    throw new DrasatorException("Unknown Stardocs message type: " + aMessageType);
            }
        }
        catch (Exception e) {
            // The helpers already roll back their own failures, so this rollback runs only when a
            // transaction is still active, e.g. after putDocument fails in modifyDocument, which
            // has no catch of its own.
            try {
                if (aConn != null && aConn.isTransactionActive()) {
                    aConn.rollback();
                }
            }
            catch (Exception e1) {
                // A rollback failure is only logged so that the original exception e is the one
                // rethrown.
                LOGGER.error("Failed to rollback transaction due to exception: " + e, e1);
            }

            throw e;
        }
        finally {
            // Runs on success and failure alike, including when getConnection failed and aConn is
            // still null.
            closeAndLogout(aConn);
        }
    }

    private void getStoreSize(final Message<SPECMessageContext, ?> thePacket, final ConnectableStardocsConnection theDocsConn, final Channel theChannel)
            throws StardocsException {
        // Replies with the document count, typed as a long for both message and payload.
        theChannel.writeAndFlush(Message.create(thePacket.getId(),
                                                PrimitiveTypes.Long,
                                                PrimitiveTypes.Long,
                                                thePacket.getContext(),
                                                theDocsConn.documentCount()));
    }

    private void clearStore(final Message<SPECMessageContext, ?> thePacket, final DatabaseConnection theConn, final ConnectableStardocsConnection theDocsConn, final Channel theChannel)
            throws Exception {
        // Clearing runs in its own transaction; a failure rolls back and rethrows, so no
        // acknowledgement is sent.
        theConn.begin();

        try {
            theDocsConn.clear();
            theConn.commit();
        }
        catch (Exception ex) {
            theConn.rollback();
            throw ex;
        }

        // Acknowledges only after the commit succeeded.
        sendAck(thePacket.getId(), theChannel, thePacket.getContext(), StardocsMessageType.ClearStore);
    }

    private void modifyDocument(final Message<SPECMessageContext, ?> thePacket, final DatabaseConnection theConn, final ConnectableStardocsConnection theDocsConn, final Channel theChannel)
            throws Exception {
        // The pair built by DocumentRequestDecoder: decoded filename to temp file, and form field
        // to value.
        Pair<Map<String, File>, Map<String, String>> aRequestInfo = (Pair<Map<String, File>, Map<String, String>>) thePacket.getObject();
        Map<String, File> aDocInputs = aRequestInfo.first;
        Map<String, String> aOptions = aRequestInfo.second;

        List<IRI> aSavedList = Lists.newArrayList();

        try {
            theConn.begin();

            for (String aFileName : aDocInputs.keySet()) {
                // A value such as "a,b" becomes ["a", "b"]; an absent option passes null. The
                // result is the same for every file.
                List<String> aRdfExtractors = aOptions.get("rdfExtractors") == null ? null : Arrays.asList(aOptions.get("rdfExtractors").split(","));
                List<String> aTextExtractors = aOptions.get("textExtractors") == null ? null : Arrays.asList(aOptions.get("textExtractors").split(","));

                // The IRI returned for each stored document is collected for the reply, whose
                // encoder builds the Location header from their local names.
                aSavedList.add(theDocsConn.putDocument(aFileName, aDocInputs.get(aFileName).toPath(), aRdfExtractors, aTextExtractors));
            }

            // Temp files are deleted after the commit, or when the upload fails.
            theConn.commit();
        }
        finally {
            // remove uploaded files
            aDocInputs.values().stream().forEach(File::delete);
        }

        // Sent only after the commit and the temp-file cleanup; a failure in either skips the
        // reply.
        theChannel.writeAndFlush(Message.create(thePacket.getId(), StardocsMessageType.ModifyDocument, PrimitiveTypes.ListStrings, thePacket.getContext(),
                                                aSavedList));
    }

    private void getDocument(final Message<SPECMessageContext, ?> thePacket, final ConnectableStardocsConnection theDocsConn, final Channel theChannel)
            throws Exception {
        // The name taken from the path is URL-decoded, so "a%20b.pdf" is looked up as "a b.pdf".
        String aDocName = URLDecoder.decode(HTTPConnectionContext.requireMatch(thePacket.getContext(), "name"), "UTF-8");

        // The tuple order of name, content stream and size matches the indexes
        // StardocsMessageResponseEncoder reads.
        Tuple aResponse = new Tuple(aDocName, theDocsConn.getDocument(aDocName), theDocsConn.getDocumentSize(aDocName));

        theChannel.writeAndFlush(Message.create(thePacket.getId(), StardocsMessageType.GetDocument, StardocsDatatypes.Document, thePacket.getContext(),
                                                aResponse));
    }

    private void removeDocument(final Message<SPECMessageContext, ?> thePacket, final DatabaseConnection theConn, final ConnectableStardocsConnection theDocsConn, final Channel theChannel)
            throws Exception {
        String aDocName = URLDecoder.decode(HTTPConnectionContext.requireMatch(thePacket.getContext(), "name"), "UTF-8");

        // The removal runs in its own transaction; on failure it rolls back and rethrows, so no
        // acknowledgement is sent.
        theConn.begin();

        try {
            theDocsConn.removeDocument(aDocName);
            theConn.commit();
        }
        catch (Exception ex) {
            theConn.rollback();
            throw ex;
        }

        // The acknowledgement carries the RemoveDocument type, which the encoder turns into a 204
        // response.
        sendAck(thePacket.getId(), theChannel, thePacket.getContext(), StardocsMessageType.RemoveDocument);
    }


}
