/*
 * Wraps an existing SNARL client and sends each pack operation as an RPC message through the
 * inherited execute call. begin and prepare send write contexts, while sync sends a read context
 * and turns the returned stream into a Backup. The class keeps no state beyond the wrapped client.
 */
package com.selrobex.drasator.protocols.snarl.pack.client;

import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.drasator.protocols.RpcContexts;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.snarl.client.DelegatingSNARLClient;
import com.selrobex.drasator.protocols.snarl.client.SNARLClient;
import com.selrobex.drasator.protocols.snarl.pack.PackPacketType;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.drasator.util.backup.Backups;

import java.io.InputStream;
import java.util.UUID;

/**
 * Delegating client which adds the pack specific begin, prepare and sync operations.
 */
public final class PackSNARLClientImpl extends DelegatingSNARLClient implements PackSNARLClient {

  public PackSNARLClientImpl(SNARLClient theClient) {
    super(theClient);
  }

  @Override
  public SPECMessageContext begin(SPECMessageContext theContext, UUID theTxId) throws ClientException {
    try {
      // The context carried by the reply is returned, not the one passed in, and the transaction
      // id travels as the message body.
      return (SPECMessageContext) execute(Message.create(PackPacketType.Begin, PackPacketType.Begin, RpcContexts.toWriteContext(theContext), theTxId)).getContext();
    }
    catch (Exception e) {
      throw new ClientException(e);
    }
  }

  @Override
  public void prepare(SPECMessageContext theContext) throws ClientException {
    try {
      // Only the context is sent, and PrimitiveTypes.None stands where begin gives a body type.
      execute(Message.create(PackPacketType.Prepare, PrimitiveTypes.None, RpcContexts.toWriteContext(theContext)));
    }
    catch (Exception e) {
      throw new ClientException(e);
    }
  }

  @Override
  public Backup sync(SPECMessageContext theContext) throws ClientException {
    try {
      final String aDb = theContext.getDatabase();
      // The database name travels as the String body instead, so the context sent along is rebuilt
      // with its database cleared.
      final SPECMessageContext aNewContext = theContext.toBuilder()
                                                       .database(null)
                                                       .build();

      final InputStream aStream = (InputStream) execute(Message.create(PackPacketType.Sync, PrimitiveTypes.String, RpcContexts.toReadContext(aNewContext), aDb)).getObject();

      return Backups.fromStream(aStream);
    }
    catch (Exception e) {
      throw new ClientException(e);
    }
  }
}
