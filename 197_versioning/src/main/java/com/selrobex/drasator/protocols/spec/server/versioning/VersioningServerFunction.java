/*
 * Handles versioning remote calls for a database. After checking that the caller is authenticated,
 * handleMessage opens a connection from the message context and requires it to expose a versioning
 * view. It then dispatches on the numeric message type to set a commit message, run a
 * version-history query, revert, or create or delete a tag. Each handler reads its arguments from
 * the message payload, calls the versioning database and writes a reply on the Netty channel
 * carrying the request id. The connection is closed and the user logged out in a finally block,
 * except after a query.
 */
package com.selrobex.drasator.protocols.spec.server.versioning;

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
import com.selrobex.drasator.protocols.server.KernelServerFunction;
import com.selrobex.drasator.protocols.versioning.VersioningPacketType;
import com.selrobex.drasator.query.IndexQuery;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.QueryFactory;
import com.selrobex.drasator.versioning.ConnectableVersioningConnection;
import com.selrobex.drasator.versioning.VersioningTx;
import com.google.common.collect.Range;
import com.google.inject.Inject;
import com.google.inject.Provider;

import io.netty.channel.Channel;

import java.util.List;
import java.util.UUID;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.util.ThreadContext;
import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.query.Binding;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryResult;

/**
 * <p>A function to handle versioning remote calls </p>
 */
final class VersioningServerFunction extends KernelServerFunction
  implements ServerFunction<SPECMessageContext> {

  /**
   * The kernel arrives through an injected provider and is passed straight to the base class.
   */
  @Inject
  VersioningServerFunction(Provider<Kernel> theKernel) {
    super(theKernel);
  }

  /**
   * Reports the range of message-type values assigned to versioning packets, alongside canHandle
   * which tests a single type.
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
    // Authentication is checked before any connection is acquired, so an unauthenticated call
    // fails without opening one.
    assertAuthenticated();

    // Starts true so every exit path, including the not-versioned exception below, reaches
    // closeAndLogout; if getConnection itself throws, aDbConn is still null when the finally block
    // runs.
    boolean needsClose = true;
    DatabaseConnection aDbConn = null;

    try {
      aDbConn = getConnection((SPECMessageContext) thePacket.getContext(), true);
      // Resolves to null when the connection cannot be viewed as a versioning connection, which
      // leads to the exception in the else branch.
      final ConnectableVersioningConnection aVersioningConn = aDbConn.as(ConnectableVersioningConnection.class)
                                                                     .orElse(null);

      if (aVersioningConn != null) {
        // Values 900 to 904 select the handlers; any other value falls to default, sends no reply,
        // and the connection is still closed.
        switch (thePacket.getMessageType().value()) {
          case 900:
            commitMsg(thePacket, aVersioningConn, theChannel);
            break;
          case 901:
            query(thePacket, aVersioningConn, theChannel);
            // the query results are written out after this call returns, so the connection stays open
            needsClose = false;
            break;
          case 902:
            revert(thePacket, aDbConn, aVersioningConn, theChannel);
            break;
          case 903:
            createTag(thePacket, aVersioningConn, theChannel);
            break;
          case 904:
            deleteTag(thePacket, aVersioningConn, theChannel);
            break;
          default:
            break;
        }
      }
      else {
        // Thrown inside the try, so the finally block still closes the connection.
        throw new DrasatorException("Cannot query version history, versioning is not enabled for this database");
      }
    }
    finally {
      if (needsClose) {
        closeAndLogout(aDbConn);
      }
    }
  }
  
  /**
   * The payload is the commit message string, and the transaction comes from the id in the message
   * context. The message is only stored on that open transaction; an unknown id throws before any
   * acknowledgement is sent.
   */
  private void commitMsg(Message<SPECMessageContext, ?> theCmd, 
                         ConnectableVersioningConnection theConn, Channel theChannel) 
    throws DrasatorException {
    
    final String aCommitMsg = (String) theCmd.getObject();
    final SPECMessageContext aCxt = (SPECMessageContext) theCmd.getContext();
    final UUID aTxId = aCxt.getTx();
    final VersioningTx aTx = theConn.getVersioningDb().getTx(aTxId);
    
    if (aTx==null) {
      throw new DrasatorException(aTxId + " is not a known transaction");
    }
    
    aTx.setCommitMessage(aCommitMsg);
    sendAck(theCmd.getId(), theChannel, aCxt, VersioningPacketType.CommitMsg);
  }

  /**
   * The payload is a list of three strings: source version IRI, target version IRI and a message.
   * A shorter list fails on get. The revert needs both the plain connection and the versioning
   * view. The reply is always true, so failures reach the caller only as exceptions.
   */
  private void revert(Message<SPECMessageContext, ?> theCmd,
                      DatabaseConnection theDbConn, ConnectableVersioningConnection theConn,
                      Channel theChannel)
    throws MalformedQueryException, QueryEvaluationException, DrasatorException
  {
    final List<String> aRequest = (List) theCmd.getObject();
    final IRI aFromVersion = Values.iri(aRequest.get(0));
    final IRI aToVersion = Values.iri(aRequest.get(1));
    final String aMsg = aRequest.get(2);
    final SPECMessageContext aCxt = (SPECMessageContext) theCmd.getContext();

    theConn.getVersioningDb().revert(theDbConn, aFromVersion, aToVersion, aMsg);
    sendBoolResponse(theCmd.getId(), theChannel, aCxt, VersioningPacketType.Revert, true);
  }

  /**
   * The payload is a two-element list: the version IRI to tag and the tag text, which is wrapped
   * as a literal.
   */
  private void createTag(Message<SPECMessageContext, ?> theCmd,
                         ConnectableVersioningConnection theConn,
                         Channel theChannel)
    throws MalformedQueryException, DatabaseConsistencyException,
           DatabaseException, QueryEvaluationException, DrasatorException
  {
    final List<String> aRequest = (List) theCmd.getObject();
    final IRI aVersion = Values.iri(aRequest.get(0));
    final Literal aTag = Values.literal(aRequest.get(1));
    final SPECMessageContext aCxt = (SPECMessageContext) theCmd.getContext();

    theConn.getVersioningDb().createTag(aVersion, aTag);
    sendBoolResponse(theCmd.getId(), theChannel, aCxt, VersioningPacketType.CreateTag, true);
  }

  /**
   * The payload is a one-element list holding the tag text to remove.
   */
  private void deleteTag(Message<SPECMessageContext, ?> theCmd,
                         ConnectableVersioningConnection theConn,
                         Channel theChannel)
    throws MalformedQueryException, DatabaseConsistencyException,
           DatabaseException, QueryEvaluationException, DrasatorException
  {
    final List<String> aRequest = (List) theCmd.getObject();
    final Literal aTag = Values.literal(aRequest.get(0));
    final SPECMessageContext aCxt = (SPECMessageContext) theCmd.getContext();

    theConn.getVersioningDb().deleteTag(aTag);
    sendBoolResponse(theCmd.getId(), theChannel, aCxt, VersioningPacketType.DeleteTag, true);
  }

  /**
   * A message type attached to the channel, if present, is used as the outgoing type; otherwise
   * the result kind itself is used.
   */
  private void query(final Message<SPECMessageContext, ?> theCmd,
                     final ConnectableVersioningConnection theConn, final Channel theChannel)
    throws MalformedQueryException, DatabaseConsistencyException,
           DatabaseException, QueryEvaluationException, DrasatorException
  {
    final QueryRequest aRequest = (QueryRequest) theCmd.getObject();
    final SPECMessageContext aCxt = (SPECMessageContext) theCmd.getContext();

    MessageType aMessageType = (MessageType) theChannel.attr(RPCConsts.ATTACHMENT_TYPE).get();
    //bind user authentication information so that it can be used by Drasator
    try {
      // Binds the caller's subject to this thread so query evaluation runs as that user; the
      // finally block unbinds it so the thread does not keep it for later work.
      ThreadContext.bind(SecurityUtils.getSubject());
      //build the query from the request
      Query aQuery = toQuery(theConn.getVersioningDb().getQueryFactory(), aRequest);
      //ensure the query supports the index query methods
      if (!(aQuery instanceof IndexQuery)) {
        //if not, throw an error
        throw new DrasatorException("Unsupported query type: " +
                                   SPARQLUtil.getType(aRequest.getQuery()));
      }

      @SuppressWarnings("unchecked")
      final IndexQuery<? extends QueryResult> aIdxQuery = (IndexQuery)aQuery;
      // Uses -1 when the request has no limit or offset; for example, a request with limit 10 and
      // no offset becomes limit(10).offset(-1).
      aIdxQuery.limit(aRequest.hasLimit() ? aRequest.getLimit() : -1)
               .offset(aRequest.hasOffset() ? aRequest.getOffset() : -1);

      //get the results of the query
      final Object aResult = aIdxQuery.execute();

      // The result is written as an ask, select or graph result according to the query kind; a
      // query that is none of these writes nothing.
      if (aIdxQuery.isAsk()) {
        MessageType aType = (aMessageType != null) ? aMessageType : RDFTypes.AskResult;
        theChannel.write(Message.create(theCmd.getId(), aType, RDFTypes.AskResult, aCxt,
                                        aResult));
      }
      else if (aIdxQuery.isSelect()) {
        MessageType aType = (aMessageType != null) ? aMessageType : RDFTypes.SelectResult;
        theChannel.write(Message.create(theCmd.getId(), aType, RDFTypes.SelectResult, aCxt,
                                        aResult));
      }
      else if (aIdxQuery.isGraph()) {
        MessageType aType = (aMessageType != null) ? aMessageType : RDFTypes.GraphResult;
        theChannel.write(Message.create(theCmd.getId(), aType, RDFTypes.GraphResult, aCxt,
                                        aResult));
      }
    }
    finally {
      ThreadContext.unbindSubject();
    }
  }

  /**
   * Builds the query from the request text and base URI, sets each request binding as a named
   * parameter, then applies the request's dataset.
   */
  private <T> Query<T> toQuery(QueryFactory theConn, QueryRequest theRequest) throws MalformedQueryException {
    Query<T> aQuery = theConn.createQuery(theRequest.getQuery(), theRequest.getBaseURI());

    for (Binding aBinding : theRequest.getBindings()) {
      aQuery.parameter(aBinding.getName(), aBinding.getValue());
    }

    aQuery.dataset(theRequest.getDataset());

    return aQuery;
  }
}
