/*
 * Declares the pack operations a SNARL client adds: begin under a transaction id, prepare, and
 * sync that yields a Backup, each failing with ClientException.
 */
package com.selrobex.drasator.protocols.snarl.pack.client;

import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.snarl.client.SNARLClient;
import com.selrobex.drasator.util.backup.Backup;

import java.util.UUID;

/**
 * An extension of the base {@link SNARLClient} interface which supports pack functionality.
 */
public interface PackSNARLClient extends SNARLClient {

  SPECMessageContext begin(SPECMessageContext theContext, UUID theTxId) throws ClientException;

  void prepare(SPECMessageContext theContext) throws ClientException;

  /**
   * The database to sync is taken from the given context.
   */
  Backup sync(SPECMessageContext theContext) throws ClientException;
}
