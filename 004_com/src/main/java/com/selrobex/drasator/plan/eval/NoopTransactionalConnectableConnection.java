/*
 * Lets a connection without transactions be used where a TransactionalConnectableConnection is
 * required, other calls being inherited from DelegatingConnectableConnection over the wrapped
 * connection. begin, prepare and rollback do nothing, commit returns CommitResult.EMPTY, and the
 * four write methods throw UnsupportedOperationException. Because
 * ExecutionContext.canPerformUpdate only tests the type, a context over this wrapper reports it
 * can update even though writes fail.
 */
package com.selrobex.drasator.plan.eval;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.DelegatingConnectableConnection;
import com.selrobex.drasator.db.TransactionalConnectableConnection;
import com.drasator.stark.Resource;

import java.util.UUID;

public class NoopTransactionalConnectableConnection extends DelegatingConnectableConnection implements TransactionalConnectableConnection {
   public NoopTransactionalConnectableConnection(ConnectableConnection nonTxnConn) {
      super(nonTxnConn);
   }

   @Override
   public boolean isTransactionActive() {
      // No transaction state is kept, so this stays true before begin and after commit or
      // rollback.
      return true;
   }

   @Override
   public void begin(UUID theId) throws DrasatorException {
      // NOOP
   }

   @Override
   public void prepare() throws DrasatorException {
      // NOOP
   }

   @Override
   public CommitResult commit() throws DrasatorException {
      // Writes are refused, so a commit never has changes to report.
      return CommitResult.EMPTY;
   }

   @Override
   public void rollback() throws DrasatorException {
      // NOOP
   }

   @Override
   public void add(StatementSource theSource) throws DrasatorException {
      // Adds are refused here and never reach the wrapped connection.
      throw new UnsupportedOperationException("Cannot modify non-transactional connection");
   }

   @Override
   public void remove(StatementSource theSource) throws DrasatorException {
      throw new UnsupportedOperationException("Cannot modify non-transactional connection");
   }

   @Override
   public void clearAll() throws DrasatorException {
      throw new UnsupportedOperationException("Cannot modify non-transactional connection");
   }

   @Override
   public void clearContext(Resource theResource) throws DrasatorException {
      throw new UnsupportedOperationException("Cannot modify non-transactional connection");
   }
}
