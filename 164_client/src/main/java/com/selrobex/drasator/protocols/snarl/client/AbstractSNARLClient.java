/*
 * Client side of an RPC protocol that turns each database operation into a typed message, sends it
 * through the inherited execute call and unwraps either the reply's payload or its context.
 * connect builds a fresh context from credentials, and the reply contexts from connect, begin,
 * commit and rollback are what callers pass to later calls. The write methods require a context
 * that passes SPECClientUtil.assertInTx, while begin requires the opposite. The three query
 * methods and explain share newQueryRequest. Each method that sends a message rethrows
 * ClientException unchanged and wraps any other exception in a new ClientException.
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
import com.selrobex.common.rdf.RDFFileSupplier;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.common.rdf.impl.RDFFileReference;
import com.selrobex.common.rdf.rio.RDFCompressedFormat;
import com.selrobex.common.rdf.rio.RDFWriters;
import com.selrobex.drasator.protocols.ExportCall;
import com.selrobex.drasator.protocols.QueryRequest;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.SPECMessageTypes;
import com.selrobex.drasator.protocols.client.SPECClientUtil;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Value;
import org.openrdf.query.Dataset;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.rio.RDFFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSNARLClient extends DefaultRPCClient<SPECMessageContext> implements SNARLClient, ProtocolConstants {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractSNARLClient.class);

	/**
	 * Set once in the constructor and only reported by isEmbeddedClient(); no other method in this
	 * class reads it.
	 */
	private final boolean isEmbeddedClient;
	
	public AbstractSNARLClient(SNARLClientProtocol theProtocol, SocketAddress theAddress, boolean theSecure, boolean theIsEmbeddedClient) throws ConnectException {
		// The constructor itself only hands address, secure flag and protocol to the superclass
		// and stores the flag; the declared ConnectException can only come from that superclass
		// call.
		super(theAddress, theSecure, theProtocol);
		isEmbeddedClient = theIsEmbeddedClient;
	}
	
	@Override
	public boolean isEmbeddedClient() {
		return isEmbeddedClient;
	}
	@Override
	public SPECMessageContext connect(final String theIndex, final String theUser, final char[] thePW, final Options theProperties) throws ClientException {
		// No earlier context is needed: auth, database name and the reasoning option are combined
		// into a new one, so theProperties must be non-null because get is called on it.
		SPECMessageContext aNewCxt = SPECMessageContext.newBuilder()
		                                                .auth(AuthToken.create(theUser, thePW))
		                                                .database(theIndex)
		                                                .reasoning(theProperties.get(SPECMessageContext.REASONING_ENABLED))
		                                                .build();

		try {
			// The AuthRequest carries no payload, and the method returns the context from the
			// reply rather than aNewCxt, so callers should use the returned context for later
			// calls.
			return execute(Message.create(SPECMessageTypes.AuthRequest, PrimitiveTypes.None, aNewCxt)).getContext();
		} catch (Exception e) {
			// Rethrowing a ClientException as is keeps it from being wrapped twice; anything else,
			// runtime exceptions included, becomes a ClientException with the original as its
			// cause. The same pattern ends every call below.
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public boolean ask(final SPECMessageContext theContext, final String theQuery, final String theBaseURI, final long theLimit, final long theOffset, final long theTimeout, final Map<String, Value> theBindings, final Dataset theDataset) throws ClientException {
		// ask, select and graph send the same message and payload type, so nothing in the message
		// names the query kind; the result type each expects comes only from the variable the
		// reply is assigned to.
		Message<SPECMessageContext, QueryRequest> aPacket = Message.create(SPECMessageTypes.QueryRequest, SPECMessageTypes.QueryRequest, theContext,
			newQueryRequest(theQuery, theBaseURI, theLimit, theOffset, theTimeout, theBindings, theDataset)
		);

		try {
			Message<SPECMessageContext, BooleanQueryResult> aResult = execute(aPacket);
			try {
				// Only the first boolean is read, and the finally block closes the result even
				// when next throws.
				return aResult.getObject().next();
			} finally {
				aResult.getObject().close();
			}
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e); 
		}
	}

	@Override
	public TupleQueryResult select(final SPECMessageContext theContext, final String theQuery, final String theBaseURI, final long theLimit, final long theOffset, final long theTimeout, final Map<String, Value> theBindings, final Dataset theDataset) throws ClientException {
		Message<SPECMessageContext, QueryRequest> aPacket = Message.create(SPECMessageTypes.QueryRequest, SPECMessageTypes.QueryRequest, theContext,
			newQueryRequest(theQuery, theBaseURI, theLimit, theOffset, theTimeout, theBindings, theDataset)
		);

		try {
			Message<SPECMessageContext,TupleQueryResult> aResult = execute(aPacket);
			// The result is returned open, so closing it is the caller's job, unlike ask, which
			// closes its own result.
			return aResult.getObject();
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public Boolean update(final SPECMessageContext theContext, final String theQuery, final String theBaseURI, final Map<String, Value> theBindings, final Dataset theDataset) throws ClientException {
		// Unlike the query methods, update has no limit, offset or timeout parameters and passes
		// -1 for all three.
		final Message<SPECMessageContext, QueryRequest> aPacket = Message.create(SPECMessageTypes.QueryRequest, SPECMessageTypes.QueryRequest, theContext, newQueryRequest(theQuery, theBaseURI, -1, -1, -1, theBindings, theDataset));
	
		try {
			final Message<SPECMessageContext, Boolean> aResult = execute(aPacket);
			return aResult.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public String explain(final SPECMessageContext theContext, final String theQuery, final String theBaseURI, final long theLimit, final long theOffset, final Map<String, Value> theBindings, final Dataset theDataset) throws ClientException {
		// Only the message type differs from a query: ExplainQuery with a QueryRequest payload,
		// timeout fixed at -1, and the reply read as a String.
		Message<SPECMessageContext, QueryRequest> aPacket = Message.create(SPECMessageTypes.ExplainQuery, SPECMessageTypes.QueryRequest, theContext, 
			newQueryRequest(theQuery, theBaseURI, theLimit, theOffset, -1, theBindings, theDataset)
		);

		try {
			Message<SPECMessageContext, String> aResult = execute(aPacket);
			return aResult.getObject();
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}		
	}

	@Override
	public GraphQueryResult graph(final SPECMessageContext theContext, final String theQuery, final String theBaseURI, final long theLimit, final long theOffset, final long theTimeout, final Map<String, Value> theBindings, final Dataset theDataset) throws ClientException {
		Message<SPECMessageContext, QueryRequest> aPacket = Message.create(SPECMessageTypes.QueryRequest, SPECMessageTypes.QueryRequest, theContext,
			newQueryRequest(theQuery, theBaseURI, theLimit, theOffset, theTimeout, theBindings, theDataset)
		);

		try {
			Message<SPECMessageContext, GraphQueryResult> aResult = execute(aPacket);
			// As with select, the caller owns the returned open result and must close it.
			return aResult.getObject();
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * A null or empty base URI is replaced by "tag:drasator:api:", so every request carries a base.
	 */
	private QueryRequest newQueryRequest(final String theQuery, final String theBaseURI, final long theLimit, final long theOffset, final long theTimeout, final Map<String, Value> theBindings, final Dataset theDataset) {
		// Limit, offset and timeout are copied unchanged, so the -1 values from update and explain
		// reach the request as -1.
		return QueryRequest.newBuilder().query(theQuery)
								   .base(Strings.isNullOrEmpty(theBaseURI) ? "tag:drasator:api:" : theBaseURI)
						           .bindings(theBindings)
						           .limit(theLimit)
						           .offset(theOffset)
						           .dataset(theDataset)
						           .timeout(theTimeout)
						           .build();
	}

	@Override
	public boolean add(final SPECMessageContext theContext, final StatementSource theStmtsToAdd) throws ClientException {
        // The transaction check runs before any message is built.
        SPECClientUtil.assertInTx(theContext);
        SPECMessageContext aContext = theContext;

        // File suppliers are sent by file type; any other source is streamed as a graph.
        RDFTypes aTypes = theStmtsToAdd instanceof RDFFileSupplier ? RDFTypes.FileReference : RDFTypes.GraphStream;

		// Three outcomes: an RDFFileReference stays FileReference, any other RDFFileSupplier
		// becomes Binary with its metadata in the context, and everything else stays GraphStream.
		// For example, a supplier with a compressed format yields FORMAT set to that format's base
		// format and COMPRESSION set to its compression.
		if (aTypes == RDFTypes.FileReference && !(theStmtsToAdd instanceof RDFFileReference)) {
			aTypes = RDFTypes.Binary;

			Resource aResource = theStmtsToAdd.getContext();
			RDFFormat aFormat = ((RDFFileSupplier) theStmtsToAdd).getFormat();
			RDFCompressedFormat.Compression aCompression = RDFCompressedFormat.getCompression(aFormat);

			// The cast to RDFCompressedFormat is made only after getCompression returned a
			// non-null compression for this format.
			if (aCompression != null) {
				aFormat = ((RDFCompressedFormat) aFormat).getBaseFormat();
			}

			// Each key is added through a rebuilt context and skipped when its value is null, so
			// the message carries only the metadata the supplier has.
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

		Message<SPECMessageContext, StatementSource> aPacket = Message.create(SPECMessageTypes.Add, aTypes, aContext, theStmtsToAdd);

		try {
			// The Boolean payload is unboxed here; a null payload would throw
			// NullPointerException, which the catch below wraps as a ClientException.
			return execute(aPacket).getObject();
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public boolean remove(final SPECMessageContext theContext, final StatementSource theStmtsToAdd) throws ClientException {
        // Same steps as add except for the Remove message type; theStmtsToAdd here holds the
        // statements to remove.
        SPECClientUtil.assertInTx(theContext);
        SPECMessageContext aContext = theContext;

		RDFTypes aTypes = theStmtsToAdd instanceof RDFFileSupplier ? RDFTypes.FileReference : RDFTypes.GraphStream;

		// Chooses between FileReference, Binary and GraphStream exactly as add does, so a change
		// to one branch must be made in both methods.
		if (aTypes == RDFTypes.FileReference && !(theStmtsToAdd instanceof RDFFileReference)) {
			aTypes = RDFTypes.Binary;

			Resource aResource = theStmtsToAdd.getContext();
			RDFFormat aFormat = ((RDFFileSupplier) theStmtsToAdd).getFormat();
			RDFCompressedFormat.Compression aCompression = RDFCompressedFormat.getCompression(aFormat);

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

		Message<SPECMessageContext, StatementSource> aPacket = Message.create(SPECMessageTypes.Remove, aTypes, aContext, theStmtsToAdd);

		try {
			return execute(aPacket).getObject();
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public boolean removeAll(final SPECMessageContext theContext) throws ClientException {
		SPECClientUtil.assertInTx(theContext);
		// RemoveAll carries no payload, so the whole scope of the context is named by the context
		// alone.
		Message<SPECMessageContext, Void> aPacket = Message.create(SPECMessageTypes.RemoveAll, PrimitiveTypes.None, theContext);

		try {
			return execute(aPacket).getObject();
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

    @Override
    public boolean removeContext(final SPECMessageContext theContext, final Resource theContextToRemove) throws ClientException {
        SPECClientUtil.assertInTx(theContext);
        // The payload is the Resource naming the context to drop, sent with the RDFTypes.Resource
        // type.
        Message<SPECMessageContext, Resource> aPacket = Message.create(SPECMessageTypes.RemoveContext, RDFTypes.Resource, theContext, theContextToRemove);

        try {
            return execute(aPacket).getObject();
        } catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, ClientException.class);
            throw new ClientException(e);
        }
    }

	@Override
	public SPECMessageContext begin(final SPECMessageContext theContext) throws ClientException {
        // begin is guarded the opposite way to the write methods and returns the reply's context,
        // which replaces the caller's for the calls that follow.
        SPECClientUtil.assertNotInTx(theContext);

		Message<SPECMessageContext, ?> aCmd = Message.create(SPECMessageTypes.BeginTx, PrimitiveTypes.None, theContext);
		
		try {
			return execute(aCmd).getContext();
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public SPECMessageContext commit(final SPECMessageContext theContext) throws ClientException {
        // Both commit and rollback require a context in a transaction and return the context from
        // the reply.
        SPECClientUtil.assertInTx(theContext);

		Message<SPECMessageContext, ?> aCmd = Message.create(SPECMessageTypes.CommitTx, PrimitiveTypes.None, theContext);
		
		try {
			return execute(aCmd).getContext();
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public SPECMessageContext rollback(final SPECMessageContext theContext) throws ClientException {
        SPECClientUtil.assertInTx(theContext);

		Message<SPECMessageContext, ?> aCmd = Message.create(SPECMessageTypes.RollbackTx, PrimitiveTypes.None, theContext);
		
		try {
			return execute(aCmd).getContext();
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public long size(final SPECMessageContext theContext) throws ClientException {
		// The Long payload is unboxed to long, so a null reply would surface as a wrapped
		// ClientException.
		Message<SPECMessageContext, Void> aPacket = Message.create(SPECMessageTypes.Size, PrimitiveTypes.None, theContext);

		try {
			Message<SPECMessageContext, Long> aResult = execute(aPacket);
			return aResult.getObject();
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public void export(final SPECMessageContext theContext, final Collection<Resource> theContexts, final RDFFormat theFormat, final Iterable<Namespace> theNamespaces, final OutputStream theOutput, final File theObfConfig) throws ClientException {
		final Message<SPECMessageContext, ExportCall> aPacket = Message.create(SPECMessageTypes.Export, SPECMessageTypes.Export, theContext, new ExportCall(theContexts, theFormat, false, theObfConfig != DO_NOT_OBFUSCATE, theObfConfig));

		try {
			// The reply's statement source is closed by try-with-resources after being written
			// with the given namespaces through a writer for theFormat.
			final Message<SPECMessageContext, StatementSource> aResult = execute(aPacket);
			try (StatementSource aSrc = aResult.getObject()) {
				// Optional.of throws on a null theNamespaces; that exception falls into the catch
				// below and is wrapped in ClientException.
				StatementSources.write(aSrc, Optional.of(theNamespaces), RDFWriters.createWriter(theFormat, theOutput));
			}
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
		finally {
			// theOutput is closed in every case, success or failure, so the caller cannot reuse
			// it; a failed close is only logged, so it never hides an earlier exception.
			try {
				theOutput.close();
			} catch (IOException e) {
				LOGGER.warn("There was an error while closing the output stream provided to export", e);
			}
		}		
	}

	@Override
	public String serverExport(final SPECMessageContext theContext, final Collection<Resource> theContexts, final RDFFormat theFormat, final File theObfConfig) throws ClientException {
		// Same message as export but with the server-side flag set to true; nothing is written
		// locally and the reply's String is returned instead.
		final Message<SPECMessageContext, ExportCall> aPacket = Message.create(SPECMessageTypes.Export, SPECMessageTypes.Export, theContext, new ExportCall(theContexts, theFormat, true, theObfConfig != DO_NOT_OBFUSCATE, theObfConfig));

		try {
			final Message<SPECMessageContext, String> aResult = execute(aPacket);
			return aResult.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

}
