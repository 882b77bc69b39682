/*
 * Implements the SNARL client calls (authentication, queries, statement changes, transactions,
 * size and export) on top of the generic RPC client. Each public method builds a Message from a
 * message type, a payload type, a read or write form of the caller's context (via RpcContexts) and
 * an optional payload, sends it with execute, and unwraps either the reply's object or its
 * context. Mutating calls require an open transaction, checked with SPECClientUtil before anything
 * is sent, and begin requires that none is open. In every call a ClientException from execute is
 * rethrown unchanged, and any other exception is wrapped in a new ClientException.
 */
package com.selrobex.drasator.protocols.snarl.client;

import com.selrobex.barc.BarcPacketCodec;
import com.selrobex.barc.ProtocolConstants;
import com.selrobex.common.base.Options;
import com.selrobex.common.openrdf.query.BooleanQueryResult;
import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.protocols.client.rpc.DefaultRPCClient;
import com.selrobex.common.protocols.rpc.AuthToken;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.common.protocols.rpc.RDFTypes;
import com.selrobex.common.protocols.rpc.RPCConsts;
import com.selrobex.common.rdf.RDFFileSupplier;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.common.rdf.impl.RDFFileReference;
import com.selrobex.common.rdf.rio.RDFCompressedFormat;
import com.selrobex.common.rdf.rio.RDFCompressedFormat.Compression;
import com.selrobex.drasator.protocols.ExportCall;
import com.selrobex.drasator.protocols.QueryRequest;
import com.selrobex.drasator.protocols.RpcContexts;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.SPECMessageTypes;
import com.selrobex.drasator.protocols.client.SPECClientUtil;
import com.selrobex.drasator.protocols.snarl.SNARLProtocolConstants;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;

import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.query.Dataset;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.Rio;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SNARLClientImpl extends DefaultRPCClient<SPECMessageContext> implements SNARLClient, ProtocolConstants {

	private static final Logger LOGGER = LoggerFactory.getLogger(SNARLClientImpl.class);

	/**
	 * True only when the no-address constructor was used; SNARLConnection reads it through
	 * isEmbeddedClient to pick its statement-source strategy.
	 */
	private final boolean isEmbeddedClient;

	@AssistedInject
	public SNARLClientImpl(SNARLClientProtocol theProtocol) throws ConnectException {
		// The embedded variant always connects to the fixed embedded address with secure set to
		// false.
		super(SNARLProtocolConstants.EMBEDDED_ADDRESS, false, theProtocol);

		isEmbeddedClient = true;
	}

	@AssistedInject
	public SNARLClientImpl(SNARLClientProtocol theProtocol, @Assisted InetSocketAddress theAddress, @Assisted boolean theSecure) throws ConnectException {
		super(theAddress, theSecure, theProtocol);

		isEmbeddedClient = false;
	}

	@Override
	public boolean isEmbeddedClient() {
		return isEmbeddedClient;
	}

	@Override
	public SPECMessageContext connect(String theIndex, String theUser, char[] thePW, Options theProperties) throws ClientException {
		// The new context carries the credentials, the database name and the reasoning option
		// taken from theProperties, and is marked as a read (not write) context.
		SPECMessageContext aNewCxt = SPECMessageContext.newBuilder()
		                                               .auth(AuthToken.create(theUser, thePW))
		                                               .database(theIndex)
		                                               .reasoning(theProperties.get(SPECMessageContext.REASONING_TYPE))
		                                               .set(RPCConsts.IS_WRITE_OPTION, false)
                                                       .build();

		try {

			// The AuthRequest carries no payload, so the only useful part of the reply is its
			// context, which the caller then passes to every later call on this client.
			return execute(Message.create(SPECMessageTypes.AuthRequest, PrimitiveTypes.None, aNewCxt)).getContext();
		}
		catch (Exception e) {
			// Keeps a ClientException thrown by execute as it is, so callers do not see it wrapped
			// twice; any other checked or runtime exception becomes the cause of a new
			// ClientException.
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
    }

    @Override
    public boolean ask(final SPECMessageContext theContext, final String theQuery, final String theBaseURI, final long theLimit, final long theOffset,
                       final Map<String, Value> theBindings, final Dataset theDataset) throws ClientException {

        // The message type and the payload type are both QueryRequest; the payload carries the
        // query text, base URI, limit, offset, bindings and dataset.
        Message<SPECMessageContext, QueryRequest> aPacket = Message.create(SPECMessageTypes.QueryRequest, SPECMessageTypes.QueryRequest,
                                                 RpcContexts.toReadContext(theContext),
                                                 newQueryRequest(theQuery, theBaseURI, theLimit, theOffset, theBindings, theDataset));
        try {
            Message<SPECMessageContext, BooleanQueryResult> aResult = execute(aPacket);

            try {
                // Only the first value of the boolean result is read; the finally block closes the
                // result even if next throws.
                return aResult.getObject().next();
            }
            finally {
                aResult.getObject().close();
            }
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, ClientException.class);
            throw new ClientException(e);
        }
    }

	@Override
	public TupleQueryResult select(SPECMessageContext theContext, String theQuery, String theBaseURI, long theLimit, long theOffset,
	                               Map<String, Value> theBindings, Dataset theDataset) throws ClientException {
        // Same request shape as ask, sent with a read context.
        Message<SPECMessageContext, QueryRequest> aPacket = Message.create(SPECMessageTypes.QueryRequest, SPECMessageTypes.QueryRequest,
				                                         RpcContexts.toReadContext(theContext),
		                                                 newQueryRequest(theQuery, theBaseURI, theLimit, theOffset, theBindings, theDataset));

			try {
                Message<SPECMessageContext, TupleQueryResult> aResult = execute(aPacket);
                // The tuple result is returned still open, so closing it is up to the caller.
                return aResult.getObject();
            }
			catch (Exception e) {
				Throwables.propagateIfInstanceOf(e, ClientException.class);
				throw new ClientException(e);
			}
    }

    @Override
    public Boolean update(final SPECMessageContext theContext, final String theQuery, final String theBaseURI,
                          final Map<String, Value> theBindings, final Dataset theDataset) throws ClientException {
        // Updates go out with a write context, and limit and offset are fixed at -1 instead of
        // being taken from the caller.
        Message<SPECMessageContext, QueryRequest> aPacket = Message.create(SPECMessageTypes.QueryRequest, SPECMessageTypes.QueryRequest,
                                                 RpcContexts.toWriteContext(theContext),
                                                 newQueryRequest(theQuery, theBaseURI, -1, -1, theBindings, theDataset));

        try {
            Message<SPECMessageContext, Boolean> aResult = execute(aPacket);
            return aResult.getObject();
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, ClientException.class);
            throw new ClientException(e);
        }
    }

    @Override
    public String explain(final SPECMessageContext theContext, final String theQuery, final String theBaseURI, final long theLimit,
                          final long theOffset, final Map<String, Value> theBindings,
                          final Dataset theDataset) throws ClientException {
        // The message type is ExplainQuery while the payload stays a QueryRequest, so the server
        // reads the same request fields as for a normal query but replies with a string.
        Message<SPECMessageContext, QueryRequest> aPacket = Message.create(SPECMessageTypes.ExplainQuery, SPECMessageTypes.QueryRequest,
                                                 RpcContexts.toReadContext(theContext),
                                                 newQueryRequest(theQuery, theBaseURI, theLimit, theOffset, theBindings, theDataset));

        try {
            final Message<SPECMessageContext, String> aResult = execute(aPacket);

            return aResult.getObject();
        }
        catch (final Exception e) {
            Throwables.propagateIfInstanceOf(e, ClientException.class);
            throw new ClientException(e);
        }
    }

    @Override
    public GraphQueryResult graph(SPECMessageContext theContext, String theQuery, String theBaseURI, long theLimit, long theOffset,
                                  Map<String, Value> theBindings, Dataset theDataset) throws ClientException {

        Message<SPECMessageContext, QueryRequest> aPacket = Message.create(SPECMessageTypes.QueryRequest, SPECMessageTypes.QueryRequest,
                                                 RpcContexts.toReadContext(theContext),
                                                 newQueryRequest(theQuery, theBaseURI, theLimit, theOffset, theBindings, theDataset));

        try {
            Message<SPECMessageContext, GraphQueryResult> aResult = execute(aPacket);
            // As with select, the graph result is handed back open and the caller must close it.
            return aResult.getObject();
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, ClientException.class);
            throw new ClientException(e);
        }
    }

    /**
     * A null or empty base URI is replaced by "tag:drasator:api:", so every request carries a
     * non-empty base.
     */
    private QueryRequest newQueryRequest(String theQuery, String theBaseURI, long theLimit, long theOffset,
                                         Map<String, Value> theBindings, Dataset theDataset) {
        // ask, select, update, explain and graph all build their payload here, so a change to
        // request fields affects all five.
        return QueryRequest.newBuilder()
                           .query(theQuery)
                           .base(Strings.isNullOrEmpty(theBaseURI) ? "tag:drasator:api:" : theBaseURI)
                           .bindings(theBindings)
                           .limit(theLimit)
                           .offset(theOffset)
                           .dataset(theDataset)
                           .build();
    }

    @Override
	public boolean add(SPECMessageContext theContext, StatementSource theStmtsToAdd) throws ClientException {
	    // Fails before anything is sent unless the context is inside a transaction; this check and
	    // the format handling below sit outside the try, so their exceptions are not wrapped in
	    // ClientException.
	    SPECClientUtil.assertInTx(theContext);

		SPECMessageContext aContext = theContext;

		// File suppliers start as FileReference and everything else is streamed as GraphStream.
		RDFTypes aTypes = theStmtsToAdd instanceof RDFFileSupplier ? RDFTypes.FileReference : RDFTypes.GraphStream;

		// TODO should probably check if we have a remote file...for now handle all as binary
		if (aTypes == RDFTypes.FileReference && !(theStmtsToAdd instanceof RDFFileReference)) {
			// Any file supplier that is not an RDFFileReference is sent as Binary, with its named
			// graph, format and compression attached to the context under the codec keys below.
			aTypes = RDFTypes.Binary;

            Resource aResource = theStmtsToAdd.getContext();

			RDFFormat aFormat = ((RDFFileSupplier) theStmtsToAdd).getFormat();

			// For a compressed format the compression is split off and the base format kept, so
			// the server receives the plain format and the compression as separate keys.
			Compression aCompression = RDFCompressedFormat.getCompression(aFormat);

			if (aCompression != null) {
				// This cast relies on a non-null compression coming only from an
				// RDFCompressedFormat; any other format would throw ClassCastException here.
				aFormat = ((RDFCompressedFormat) aFormat).getBaseFormat();
			}

			if (aResource != null) {
				// Each key is added by building a fresh context from aContext and reassigning it;
				// steps whose value is null add no key.
				aContext = aContext.toBuilder().set(BarcPacketCodec.CONTEXT, aResource).build();
			}

			if (aFormat != null) {
				aContext = aContext.toBuilder().set(BarcPacketCodec.FORMAT, aFormat).build();
			}

			if (aCompression != null) {
				aContext = aContext.toBuilder().set(BarcPacketCodec.COMPRESSION, aCompression).build();
			}
		}

        Message<SPECMessageContext, StatementSource> aPacket = Message.create(SPECMessageTypes.Add, aTypes,
                                                 RpcContexts.toWriteContext(aContext), theStmtsToAdd);

		try {
			// The reply object is cast to Boolean and unboxed to the primitive return value.
			return (Boolean) execute(aPacket).getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
    }

	@Override
	public boolean remove(SPECMessageContext theContext, StatementSource theStmtsToAdd) throws ClientException {
	    // Same transaction precondition as add; the parameter name theStmtsToAdd is kept even
	    // though these statements are being removed.
	    SPECClientUtil.assertInTx(theContext);

		SPECMessageContext aContext = theContext;

		RDFTypes aTypes = theStmtsToAdd instanceof RDFFileSupplier ? RDFTypes.FileReference : RDFTypes.GraphStream;

		// TODO should probably check if we have a remote file...for now handle all as binary
		if (aTypes == RDFTypes.FileReference) {
			aTypes = RDFTypes.Binary;

            Resource aResource = theStmtsToAdd.getContext();

			RDFFormat aFormat = ((RDFFileSupplier) theStmtsToAdd).getFormat();

			Compression aCompression = RDFCompressedFormat.getCompression(aFormat);

			if (aCompression != null) {
				aFormat = ((RDFCompressedFormat) aFormat).getBaseFormat();
			}

			if (aResource != null) {
				aContext = aContext.toBuilder().set(BarcPacketCodec.CONTEXT, aResource).build();
			}

			if (aFormat != null) {
				aContext = aContext.toBuilder().set(BarcPacketCodec.FORMAT, aFormat).build();
			}

			if (aCompression != null) {
				aContext = aContext.toBuilder().set(BarcPacketCodec.COMPRESSION, aCompression).build();
			}
		}

        Message<SPECMessageContext, StatementSource> aPacket = Message.create(SPECMessageTypes.Remove, aTypes,
                                                 RpcContexts.toWriteContext(aContext), theStmtsToAdd);

		try {
			return (Boolean) execute(aPacket).getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
    }

	@Override
	public boolean removeAll(SPECMessageContext theContext) throws ClientException {
	    // Clearing everything is a write and requires an open transaction; the message carries no
	    // payload.
	    SPECClientUtil.assertInTx(theContext);

        Message<SPECMessageContext, Void> aPacket = Message.create(SPECMessageTypes.RemoveAll, PrimitiveTypes.None,
                RpcContexts.toWriteContext(theContext));

		try {
			return (Boolean) execute(aPacket).getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public boolean removeContext(SPECMessageContext theContext, Resource theContextToRemove) throws ClientException {
        SPECClientUtil.assertInTx(theContext);

        // The graph to drop is sent as a Resource payload.
        Message<SPECMessageContext, Resource> aPacket = Message.create(SPECMessageTypes.RemoveContext, RDFTypes.Resource,
                                                 RpcContexts.toWriteContext(theContext), theContextToRemove);

		try {
			return (Boolean) execute(aPacket).getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public SPECMessageContext begin(SPECMessageContext theContext) throws ClientException {
	    // Begin is the one transactional call that requires the context to be outside a
	    // transaction.
	    SPECClientUtil.assertNotInTx(theContext);

		Message<SPECMessageContext, ?> aCmd = Message.create(SPECMessageTypes.BeginTx, PrimitiveTypes.None,
                RpcContexts.toWriteContext(theContext));

		try {

			// The context from the reply replaces the one passed in; add, remove and commit check
			// their context with assertInTx.
			return execute(aCmd).getContext();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public SPECMessageContext commit(SPECMessageContext theContext) throws ClientException {
	    // Commit and rollback both require an open transaction and return the context from the
	    // server's reply.
	    SPECClientUtil.assertInTx(theContext);

        Message<SPECMessageContext, ?> aCmd = Message.create(SPECMessageTypes.CommitTx, PrimitiveTypes.None,
                RpcContexts.toWriteContext(theContext));

		try {

			return execute(aCmd).getContext();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public SPECMessageContext rollback(SPECMessageContext theContext) throws ClientException {
        SPECClientUtil.assertInTx(theContext);

        Message<SPECMessageContext, ?> aCmd = Message.create(SPECMessageTypes.RollbackTx, PrimitiveTypes.None,
                RpcContexts.toWriteContext(theContext));

		try {

			return execute(aCmd).getContext();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public long size(SPECMessageContext theContext) throws ClientException {
        // Size is a read-only call with no payload; the Long reply is unboxed into the primitive
        // return value.
        Message<SPECMessageContext, Void> aPacket = Message.create(SPECMessageTypes.Size, PrimitiveTypes.None,
                                                 RpcContexts.toReadContext(theContext));
		try {
			Message<SPECMessageContext, Long> aResult = execute(aPacket);
			return aResult.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

    @Override
    public void export(final SPECMessageContext theContext, final Set<URI> theContexts, final RDFFormat theFormat, final Iterable<Namespace> theNamespaces, final OutputStream theOutput, final File theObfConfig) throws ClientException {

        // The third ExportCall argument is false here and true in serverExport, and the fourth is
        // true exactly when theObfConfig is non-null.
        Message<SPECMessageContext, ExportCall> aPacket = Message.create(SPECMessageTypes.Export, SPECMessageTypes.Export,
                                                 RpcContexts.toReadContext(theContext),
                                                 new ExportCall(theContexts, theFormat, false, theObfConfig != null, theObfConfig));
        try {
            Message<SPECMessageContext, StatementSource> aResult = execute(aPacket);

            // The statement source from the reply is written to theOutput by a Rio writer in the
            // requested format, along with the given namespaces.
            StatementSources.write(aResult.getObject(), Optional.<Iterable<Namespace>>of(theNamespaces), Rio.createWriter(theFormat, theOutput));
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, ClientException.class);
            throw new ClientException(e);
        }
        finally {
            try {
                // The caller's stream is always closed here, whether the export succeeded or
                // failed; a failure to close is only logged, so it never hides the original
                // exception.
                theOutput.close();
            } catch (IOException e) {
                LOGGER.warn("There was an error while closing the output stream provided to export", e);
            }
        }
    }

    @Override
    public String serverExport(final SPECMessageContext theContext, final Set<URI> theContexts, final RDFFormat theFormat, final File theObfConfig) throws ClientException {

        Message<SPECMessageContext, ExportCall> aPacket = Message.create(SPECMessageTypes.Export, SPECMessageTypes.Export,
                                                 RpcContexts.toReadContext(theContext),
                                                 new ExportCall(theContexts, theFormat, true, theObfConfig != null, theObfConfig));
        try {
            Message<SPECMessageContext, String> aResult = execute(aPacket);

            return aResult.getObject();
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, ClientException.class);
            throw new ClientException(e);
        }
    }
}
