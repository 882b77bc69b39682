/*
 * Implements the pack operations as single RPC round trips. Each method takes the RPC client and
 * message context from the StatefulAdminClient captured at construction. It builds a Message
 * tagged with a PackPacketType and, for all calls except Info, a String payload. It then executes
 * the message and unwraps the response object. syncFull also turns the returned stream into a
 * Backup. The constructor needs an AdminConnectionImpl, which PackAdminConnectionView passes in
 * only after checking its client type.
 */
package com.selrobex.drasator.api.admin.pack;

import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.protocols.client.rpc.DefaultRPCClient;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.drasator.api.admin.AdminConnectionImpl;
import com.selrobex.drasator.api.admin.DelegatingAdminConnection;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.client.SPECClientUtil;
import com.selrobex.drasator.protocols.client.admin.StatefulAdminClient;
import com.selrobex.drasator.protocols.snarl.pack.PackPacketType;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.drasator.util.backup.Backups;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;

/**
 * Every call reuses the wrapped connection's client and context, and remote failures are rethrown
 * through SPECClientUtil.toDrasatorException.
 */
public final class PackAdminConnectionImpl extends DelegatingAdminConnection implements PackAdminConnection {
    /**
     * Taken from the wrapped connection once, in the constructor. Each method reads the RPC client
     * and context from it again on every call rather than caching them.
     */
    private final StatefulAdminClient mStatefulAdminClient;

    public PackAdminConnectionImpl(AdminConnectionImpl theV) {
        super(theV);
        mStatefulAdminClient = theV.getClient();
    }

    @Override
    public List<String> getNodes() {
        // The cast goes through Object so the compiler accepts the conversion of the generic
        // result to DefaultRPCClient. A different runtime type still fails with
        // ClassCastException.
        final DefaultRPCClient client = (DefaultRPCClient) (Object) mStatefulAdminClient.<SPECMessageContext>getClient();
        final SPECMessageContext context = (SPECMessageContext) mStatefulAdminClient.getContext();

        try {
            // Unlike the other calls, nothing follows the context, and PackPacketType.Info fills
            // the second slot where the others pass PrimitiveTypes.String. The List<String> result
            // type comes only from this assignment.
            final Message<SPECMessageContext, List<String>> response = client.execute(Message.create(PackPacketType.Info, PackPacketType.Info, context));

            return response.getObject();
        }
        catch (ClientException e) {
            throw SPECClientUtil.toDrasatorException(e);
        }
    }

    @Override
    public Backup syncFull(String theDb) {
        final DefaultRPCClient client = (DefaultRPCClient) (Object) mStatefulAdminClient.<SPECMessageContext> getClient();
        final SPECMessageContext context = (SPECMessageContext) mStatefulAdminClient.getContext();

        try {
            Message<SPECMessageContext, ?> request = Message.create(PackPacketType.SyncFull, PrimitiveTypes.String, context, theDb);
            final Message<SPECMessageContext, InputStream> response = client.execute(request);

            // Backups.fromStream2 may throw IOException, which is caught below together with
            // ClientException. Failures to read the stream are therefore converted the same way as
            // RPC failures.
            return Backups.fromStream2(response.getObject());
        }
        catch (ClientException | IOException e) {
            throw SPECClientUtil.toDrasatorException(e);
        }
    }

    @Override
    public InputStream sync(String theDb, String theTxId) {
        final DefaultRPCClient client = (DefaultRPCClient) (Object) mStatefulAdminClient.<SPECMessageContext> getClient();
        final SPECMessageContext context = (SPECMessageContext) mStatefulAdminClient.getContext();

        try {
            // Database name and transaction id travel as one string joined by a colon. For
            // example, db "people" and tx "42" become "people:42". String concatenation turns a
            // null argument into the text null rather than failing here.
            Message<SPECMessageContext, ?> request = Message.create(PackPacketType.Sync, PrimitiveTypes.String, context, theDb + ":" + theTxId);
            final Message<SPECMessageContext, InputStream> response = client.execute(request);

            // The stream is returned unread and unclosed, so consuming and closing it falls to the
            // caller.
            return response.getObject();
        }
        catch (ClientException e) {
            throw SPECClientUtil.toDrasatorException(e);
        }
    }

    @Override
    public Metadata syncDbOptions(String theDb) {
        final DefaultRPCClient client = (DefaultRPCClient) (Object) mStatefulAdminClient.<SPECMessageContext>getClient();
        final SPECMessageContext context = (SPECMessageContext) mStatefulAdminClient.getContext();

        try {
            Message<SPECMessageContext, Metadata> response = client.execute(Message.create(PackPacketType.SyncDbOptions, PrimitiveTypes.String, context, theDb));

            return response.getObject();

        }
        catch (ClientException e) {
            throw SPECClientUtil.toDrasatorException(e);
        }
    }

    @Override
    public void hardOffline(String theDb) {
        final DefaultRPCClient client = (DefaultRPCClient) (Object) mStatefulAdminClient.<SPECMessageContext>getClient();
        final SPECMessageContext context = (SPECMessageContext) mStatefulAdminClient.getContext();

        try {
            // The response is discarded; only a ClientException signals failure.
            client.execute(Message.create(PackPacketType.HardOffline, PrimitiveTypes.String, context, theDb));
        }
        catch (ClientException e) {
            throw SPECClientUtil.toDrasatorException(e);
        }
    }

    @Override
    public void updateAdminTx(UUID theUUID) {
        // Rejects null with a NullPointerException before any client lookup or RPC, instead of
        // letting it fail at toString below.
        Preconditions.checkNotNull(theUUID, "UUID can't be null");

        final DefaultRPCClient client = (DefaultRPCClient) (Object) mStatefulAdminClient.<SPECMessageContext>getClient();
        final SPECMessageContext context = (SPECMessageContext) mStatefulAdminClient.getContext();

        try {
            // The UUID is sent in its standard hyphenated text form.
            client.execute(Message.create(PackPacketType.UpdateAdminTx, PrimitiveTypes.String, context, theUUID.toString()));
        }
        catch (ClientException e) {
            throw SPECClientUtil.toDrasatorException(e);
        }
    }
}
