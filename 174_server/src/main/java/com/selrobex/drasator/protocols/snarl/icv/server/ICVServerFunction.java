/*
 * Serves integrity-constraint requests that arrive as RPC messages, dispatching on the message
 * type's numeric value within the ICV packet range. Clearing, adding, removing and listing
 * constraints act on a ConstraintDb opened per message for the database named in the message
 * context, and answer with a boolean or a graph stream. Validation, conversion and violation
 * requests go through processConstraints, which runs a validator over a database connection. Each
 * request ends with the constraint database closed and the user logged out, except for violations,
 * whose streamed result carries the Shiro subject and logs it out when the stream is closed.
 */
package com.selrobex.drasator.protocols.snarl.icv.server;

import com.selrobex.barc.Converters;
import com.selrobex.common.base.AutoCloseables;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.openrdf.model.Models2;
import com.selrobex.common.protocols.rpc.Datatype;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.common.protocols.rpc.RDFTypes;
import com.selrobex.common.protocols.server.rpc.ServerFunction;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.icv.Constraint;
import com.selrobex.drasator.icv.ConstraintDb;
import com.selrobex.drasator.icv.ConstraintDbProvider;
import com.selrobex.drasator.icv.ICV;
import com.selrobex.drasator.icv.ICValidatorIndex;
import com.selrobex.drasator.icv.security.ICVResourceType;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.icv.ICVPacketType;
import com.selrobex.drasator.protocols.icv.ICVRequest;
import com.selrobex.drasator.protocols.server.KernelServerFunction;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Range;
import com.google.inject.Inject;
import com.google.inject.Provider;

import io.netty.channel.Channel;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.openrdf.model.IRI;
import org.openrdf.model.Model;

/**
 * <p>
 * Server process for ICV Server Requests
 * </p>
 */
@SuppressWarnings("unchecked")
final class ICVServerFunction extends KernelServerFunction implements ServerFunction<SPECMessageContext> {
	/**
	 * Opens one ConstraintDb per handled message; handleMessage closes it in its finally block.
	 */
	private final ConstraintDbProvider mConstraintDbProvider;

	@Inject
	ICVServerFunction(Provider<Kernel> theKernel, ConstraintDbProvider theConstraintDbProvider) {
		super(theKernel);
		mConstraintDbProvider = theConstraintDbProvider;
	}

	/**
	 * Together with canHandle, this tells the RPC server which message types are routed to this
	 * function.
	 */
	@Override
	public Range<Integer> getMessageRange() {
		return ICVPacketType.VALUE_RANGE;
	}

	@Override
	public boolean canHandle(final MessageType theType) {
		return ICVPacketType.contains(theType);
	}

	/**
	 * Authentication is checked before anything is opened, so an unauthenticated caller never
	 * reaches the constraint database.
	 */
	@Override
	public void handleMessage(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws Exception {
		assertAuthenticated();

		String aDb = thePacket.getContext().getDatabase();

		ConstraintDb aConstraintDb = mConstraintDbProvider.openConstraintDb(aDb);

		// Cleared only on the path that hands logout responsibility to processConstraints or the
		// returned stream.
		boolean logout = true;

		try {
			switch (thePacket.getMessageType().value()) {
				// clear constraints
				case 300: {
					// Clearing, adding and removing all require WRITE on the database's
					// constraints, while listing (303) needs only READ.
					ShiroUtils.require(ActionType.WRITE, ICVResourceType.CONSTRAINTS, aDb);
					aConstraintDb.clearConstraints();

					sendBoolResponse(thePacket.getId(), theChannel, thePacket.getContext(), true);
					break;
				}
				// add constraints
				case 301: {
					ShiroUtils.require(ActionType.WRITE, ICVResourceType.CONSTRAINTS, aDb);

					// The payload is read fully into an in-memory graph and parsed into
					// constraints before the database is changed.
					aConstraintDb.addConstraints(statementSourceToConstraints((StatementSource) thePacket.getObject()));

					sendBoolResponse(thePacket.getId(), theChannel, thePacket.getContext(), true);

					break;
				}
				// remove constraints
				case 302: {
					ShiroUtils.require(ActionType.WRITE, ICVResourceType.CONSTRAINTS, aDb);

					aConstraintDb.removeConstraints(statementSourceToConstraints((StatementSource) thePacket.getObject()));

					sendBoolResponse(thePacket.getId(), theChannel, thePacket.getContext(), true);

					break;
				}
				// get constraints
				case 303: {
					ShiroUtils.require(ActionType.READ, ICVResourceType.CONSTRAINTS, aDb);

					// The reply reuses the request's message type and id, with the stored
					// constraints serialized back to RDF.
					theChannel.writeAndFlush(Message.create(thePacket.getId(),
					                                        thePacket.getMessageType(),
					                                        RDFTypes.GraphStream,
					                                        thePacket.getContext(),
					                                        ICV.constraintsToSource(aConstraintDb.getConstraints())));
					break;
				}
				// validation, conversion and violations
				case 304:
				case 305:
				case 307: {
					// processConstraints decides on logout itself, because a violations reply
					// keeps the subject alive beyond this call.
					logout = false;
					processConstraints(thePacket, theChannel, aConstraintDb, (ICVPacketType) thePacket.getMessageType());
				}
			}
		}
		finally {
			aConstraintDb.close();

			if (logout) {
				mKernel.get().logout();
			}
			else {
				// The subject is only detached from this thread, not logged out, so a streamed
				// violations result can still bind and use it.
				ThreadContext.unbindSubject();
			}
		}
	}

	/**
	 * Reads the constraints and graph names from the ICVRequest, then validates, converts or
	 * streams violations depending on theActionType.
	 */
	private void processConstraints(Message<SPECMessageContext, ?> thePacket, Channel theChannel, ConstraintDb aConstraintDb, ICVPacketType theActionType) throws DrasatorException {
		ICVRequest aRequest = (ICVRequest) thePacket.getObject();
		Set<Constraint> aConstraints = ICV.constraintsFromGraph(aRequest.getConstraints());
		List<String> theActiveGraphs = aRequest.getGraphs();

		// Set to false only for Violations, where SubjectIteration.close performs the logout.
		boolean logout = true;

		DatabaseConnection aConn = null;
		try  {
			// The second argument appears to join the connection to the client's transaction. An
			// UnknownTransactionException is rethrown below as a DrasatorException.
			aConn = getConnection(thePacket.getContext(), true);

			ICValidatorIndex aValidator = new ICValidatorIndex(aConstraintDb, aConn);

			Subject aSubject = SecurityUtils.getSubject();

			//make sure the subject is still authenticated and logged in
			aSubject.isAuthenticated();

			List<IRI> aActiveGraphs = Converters.ToSesame.toURIs(theActiveGraphs, Contexts.ALL);

			// An array is needed because the validator takes varargs-style constraint arrays; its
			// order is the set's iteration order.
			Constraint[] aConstraintArray = Iterables.toArray(aConstraints, Constraint.class);

			switch (theActionType) {
				case Validate: {
					boolean aValidationResult = aValidator.isValid(aActiveGraphs, aConstraintArray) ;

					sendBoolResponse(thePacket.getId(), theChannel, thePacket.getContext(), aValidationResult);

					break;
				}
				case Convert: {
					// Only the first constraint in that array is converted; any others in the
					// request are ignored.
					String aConversionResult = aValidator.convertConstraint(aActiveGraphs, aConstraintArray[0]);

					sendStringResponse(theChannel, thePacket.getId(), thePacket.getContext(), aConversionResult);

					break;
				}
				case Violations: {
					// The iterator created below outlives this method, so the subject must remain
					// logged in until the client closes the stream.
					logout = false;

					// The violation bindings are wrapped so every later hasNext, next and close
					// runs with the current subject bound, even on a different thread.
					theChannel.writeAndFlush(Message.create(thePacket.getId(),
					                                        ICVPacketType.ViolationsResult,
					                                        (Datatype) ICVPacketType.ViolationsResult,
					                                        thePacket.getContext(),
					                                        SubjectIteration.create(CloseableIterator.toCloseable(aValidator.getViolationBindings(aActiveGraphs, aConstraintArray)))));

					break;
				}
			}
		}
		catch (UnknownTransactionException e) {
			throw new DrasatorException(e);
		}
		finally {
			aConstraintDb.close();

			// we aren't fully responsible for logging out the user here, need to pass the log off
			if (logout) {
				// For Validate and Convert the reply has already been written, so the session can
				// end here.
				mKernel.get().logout();
			}
		}
	}

	/**
	 * Wraps an Iterator such that each call to next() and hasNext() will be performed while the given Subject
	 * is bound to the request thread (to guarantee access control is performed properly for operations requiring
	 * further connections to the kernel)
	 *
	 * @param <T>
	 */
	private static final class SubjectIteration<T> implements CloseableIterator<T> {

		/**
		 * Captured from the thread that builds the wrapper, which must be the request thread with
		 * the user's subject bound.
		 */
		private final Subject mSubject;

		private final Iterator<T> mIter;

		protected SubjectIteration(final Iterator<T> theIter) {
			mIter = theIter;
			mSubject = SecurityUtils.getSubject();
		}

		public static <T> Iterator<T> create(Iterator<T> theIteration) {
			return new SubjectIteration<T>(theIteration);
		}

		@Override
		public T next() {
			// Binding before delegating lets the underlying iterator open kernel connections under
			// the user's permissions; the finally block keeps the subject from leaking to other
			// work on the same thread.
			ThreadContext.bind(mSubject);

			try {
				return mIter.next();
			}
			finally {
				ThreadContext.unbindSubject();
			}
		}

		@Override
		public boolean hasNext() {
			ThreadContext.bind(mSubject);

			try {
				return mIter.hasNext();
			}
			finally {
				ThreadContext.unbindSubject();
			}
		}

		/**
		 * Closing ends the user's session: the underlying iterator is closed first, and the logout
		 * in the finally block runs even if that close fails.
		 */
		@Override
		public void close() {
			ThreadContext.bind(mSubject);

			try {
				AutoCloseables.close(mIter);
			}
			finally {
				mSubject.logout();

				ThreadContext.unbindSubject();
			}
		}
	}

	/**
	 * Create a Set of Constraints from an RDF stream containing ICV statements
	 * @param theSource stream source of RDF statements
	 * @return instantiated ICV constraints
	 * @throws DrasatorException
	 */
	private Collection<Constraint> statementSourceToConstraints(StatementSource theSource) throws DrasatorException {
		// Collects every statement into memory because constraint parsing works on a complete
		// graph, not a stream.
		Model aGraph = Models2.newModel();

		StatementIterator aIter = null;
		try {
			aIter = theSource.statements();

			while (aIter.hasNext()) {
				aGraph.add(aIter.next());
			}

			return ICV.constraintsFromGraph(aGraph);
		}
		catch (Exception e) {
			// A DrasatorException is rethrown unchanged. Any other exception is wrapped, so callers
			// only see DrasatorException.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			// The original cause stays attached as the wrapped exception's cause.
			throw new DrasatorException(e);
		}
		finally {
			// Both the iterator and the source are closed on success and failure alike; the
			// iterator may still be null if statements() threw.
			AutoCloseables.close(aIter);

			StatementSources.closeQuietly(theSource);
		}
	}
}
