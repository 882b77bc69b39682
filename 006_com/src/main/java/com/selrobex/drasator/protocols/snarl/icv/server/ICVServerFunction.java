/*
 * Handles integrity constraint packets on the server. Messages in the ICVPacketType range are
 * routed here; each request is authenticated, then the constraint database named in the message
 * context is opened and the numeric message type picks the operation. Clear, add, remove and get
 * check a permission and answer directly. Validate, violations and convert go through
 * processConstraints, which opens a database connection, builds an ICValidatorIndex and replies
 * with a string, a boolean or a streamed iteration. The Shiro subject bound to the thread is
 * shared state: most paths log it out before returning, but for violations it is handed to
 * SubjectIteration, which keeps it until the stream is closed.
 */
package com.selrobex.drasator.protocols.snarl.icv.server;

import com.selrobex.barc.Converters;
import com.selrobex.common.iterations.DelegatingIteration;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.common.openrdf.model.Graphs;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.common.protocols.rpc.RDFTypes;
import com.selrobex.common.protocols.server.rpc.ServerFunction;
import com.selrobex.common.rdf.StatementIteration;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.icv.Constraint;
import com.selrobex.drasator.icv.ConstraintDb;
import com.selrobex.drasator.icv.ConstraintDbProvider;
import com.selrobex.drasator.icv.ConstraintViolation;
import com.selrobex.drasator.icv.ICV;
import com.selrobex.drasator.icv.ICValidatorIndex;
import com.selrobex.drasator.icv.security.ICVResourceType;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.icv.ICVPacketType;
import com.selrobex.drasator.protocols.icv.ICVRequest;
import com.selrobex.drasator.protocols.server.KernelServerFunction;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.DrasatorSecurityUtils;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Range;
import com.google.inject.Inject;
import com.google.inject.Provider;

import io.netty.channel.Channel;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.openrdf.model.Graph;
import org.openrdf.model.URI;
import org.openrdf.query.BindingSet;

/**
 * SNARL ICV Server function
 */
final class ICVServerFunction extends KernelServerFunction implements ServerFunction<SPECMessageContext> {

	/**
	 * Provides access to the constraint database
	 */
	private final ConstraintDbProvider mConstraintDbProvider;

	/**
	 * Constructor
	 *
	 * @param theKernel		provider to the {@link com.selrobex.drasator.Kernel}
	 * @param theConstraintDbProvider provides access to the constraint database.
	 */
	@Inject
	ICVServerFunction(final Provider<Kernel> theKernel,
					  final ConstraintDbProvider theConstraintDbProvider) {
		super(theKernel);

		mConstraintDbProvider = theConstraintDbProvider;
	}

	@Override
	public Range<Integer> getMessageRange() {
		// Together with canHandle, this tells the dispatcher that this function owns the ICV
		// packet types.
		return ICVPacketType.VALUE_RANGE;
	}

	@Override
	public boolean canHandle(MessageType theType) {
		return ICVPacketType.contains(theType);
	}

	@Override
	public void handleMessage(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws Exception {
		// Authentication is checked before the constraint database is opened, so an
		// unauthenticated request opens nothing.
		assertAuthenticated();

		String aDb = thePacket.getContext().getDatabase();

		// The database name from the message context chooses which constraint database is opened
		// and which database the permission checks refer to.
		ConstraintDb aConstraintDb = mConstraintDbProvider.openConstraintDb(aDb);
		// When true, the finally block logs the subject out; the validate, violations and convert
		// cases clear it because processConstraints decides when to log out.
		boolean logout = true;
		try {
			// A value in the range that matches none of these cases writes no response, but the
			// finally block still closes the database and logs out.
			switch (thePacket.getMessageType().value()) {
				// clear
				case 300: {
					// The permission check comes before the change; if it throws, nothing is
					// cleared and the finally block still runs.
					DrasatorSecurityUtils.checkPermission(ActionType.WRITE, ICVResourceType.CONSTRAINTS, aDb);

					aConstraintDb.clearConstraints();

					sendBoolResponse(thePacket.getId(), theChannel, thePacket.getContext(), true);
					break;
				}
				// add
				case 301: {
					DrasatorSecurityUtils.checkPermission(ActionType.WRITE, ICVResourceType.CONSTRAINTS, aDb);

					// The add payload is the graph stream sent by the client's addConstraints, and
					// statementSourceToConstraints closes it after reading.
					aConstraintDb.addConstraints(statementSourceToConstraints((StatementSource) thePacket.getObject()));

					sendBoolResponse(thePacket.getId(), theChannel, thePacket.getContext(), true);

					break;
				}
				// remove
				case 302: {
					DrasatorSecurityUtils.checkPermission(ActionType.WRITE, ICVResourceType.CONSTRAINTS, aDb);

					aConstraintDb.removeConstraints(statementSourceToConstraints((StatementSource) thePacket.getObject()));

					sendBoolResponse(thePacket.getId(), theChannel, thePacket.getContext(), true);

					break;
				}
				// get
				case 303: {
					DrasatorSecurityUtils.checkPermission(ActionType.READ, ICVResourceType.CONSTRAINTS, aDb);
					// The reply keeps the request's id and message type so the client can match
					// it, and the constraints are streamed back as a graph.
					theChannel.writeAndFlush(Message.create(thePacket.getId(),
															thePacket.getMessageType(),
															RDFTypes.GraphStream,
															thePacket.getContext(),
															ICV.constraintsToSource(aConstraintDb.getConstraints())));
					break;
				}
				// validate, violations, convert
				case 304:
				case 305:
				case 307: {
					// Only the thread binding is removed here, because processConstraints either
					// logs out itself or passes the subject to SubjectIteration for violations.
					logout = false;
					processConstraints(thePacket, theChannel, aConstraintDb, (ICVPacketType) thePacket.getMessageType());

					break;
				}
			}
		}
		finally {
			aConstraintDb.close();

			if (logout) {
				mKernel.get().logout();
			}
			else {
				// Unbinding without a logout keeps the subject's session alive for a violations
				// stream, which ends it when the stream is closed.
				ThreadContext.unbindSubject();
			}
		}
	}

	/**
	 * Do the work for validating, converting, or getting the violations of the constraints
	 *
	 * @param thePacket   the message
	 * @param theChannel  the channel with the client
	 * @param aConstraintDb the way we get constraints
	 * @param theActionType the action to be performed
	 */
	private void processConstraints(final Message<SPECMessageContext, ?> thePacket,
									final Channel theChannel,
									final ConstraintDb aConstraintDb,
									final ICVPacketType theActionType) throws DrasatorAuthenticationException, DrasatorAuthorizationException, DrasatorException {
		// The payload is the ICVRequest built by the client's newICVRequest, which holds the
		// constraints as a graph and the active graphs as strings.
		ICVRequest aRequest = (ICVRequest) thePacket.getObject();
		Set<Constraint> aConstraints = ICV.constraintsFromGraph(aRequest.getConstraints());
		List<String> theActiveGraphs = aRequest.getGraphs();

		boolean logout = true;
		// now perform the operation
		DatabaseConnection aConn = null;
		try {
			aConn = getConnection(thePacket.getContext(), true);
			ICValidatorIndex aValidator = new ICValidatorIndex(aConstraintDb, aConn);

			SecurityUtils.getSubject().isAuthenticated();

			// This turns the client's string form of the active graph URIs back into URIs.
			final List<URI> aActiveGraphs = Converters.ToSesame.toURIs(theActiveGraphs, Contexts.ALL);
			final Constraint[] aConstraintArray = Iterables.toArray(aConstraints, Constraint.class);

			switch (theActionType) {
				case Convert: {
					// Only the first constraint is converted, which matches the one-element array
					// that the client's convertConstraint sends.
					final String aConversionResult = aValidator.convertConstraint(aActiveGraphs, aConstraintArray[0]);
					sendStringResponse(theChannel, thePacket.getId(), thePacket.getContext(), aConversionResult);
					break;
				}
				case Validate: {
					final boolean aValidationResult = aValidator.isValid(aActiveGraphs, aConstraintArray);
					sendBoolResponse(thePacket.getId(), theChannel, thePacket.getContext(), aValidationResult);
					break;
				}
				case Violations: {
					// The violations are read lazily after this method returns, so logging out
					// here would end the subject the iteration still needs.
					logout = false;
					final Iteration<ConstraintViolation<BindingSet>, DrasatorException> aViolations =
							aValidator.getViolationBindings(aActiveGraphs, aConstraintArray);
					// ViolationsResult serves as both the message type and the datatype, and the
					// iteration is wrapped so that it carries the current subject.
					theChannel.writeAndFlush(Message.create(thePacket.getId(),
															ICVPacketType.ViolationsResult,
															ICVPacketType.ViolationsResult,
															thePacket.getContext(),
															SubjectIteration.create(aViolations)));
					break;
				}
			}
		}
		catch (UnknownTransactionException e) {
			// Wrapped so that callers only deal with DrasatorException.
			throw new DrasatorException(e);
		}
		finally {
			aConstraintDb.close();
			// Validate and Convert have already written their replies, so their subject is logged
			// out here.
			if (logout) {
				mKernel.get().logout();
			}
		}
	}

	/**
	 * handleMessage unbinds the subject from the thread once the reply is written, so each call
	 * here binds the captured subject around the delegated work and unbinds it afterwards. close
	 * also logs the subject out, which ends the session kept alive for the violations stream.
	 */
	private static final class SubjectIteration<T, E extends Exception> extends DelegatingIteration<T, E> {

		/**
		 * The initializer runs when the wrapper is created inside processConstraints, so it
		 * captures the subject bound for that request.
		 */
		private final Subject mSubject = SecurityUtils.getSubject();

		protected SubjectIteration(final Iteration<T, E> theIter) {
			super(theIter);
		}

		public static <T, E extends Exception> Iteration<T, E> create(final Iteration<T, E> theIteration) {
			return new SubjectIteration<>(theIteration);
		}

		@Override
		public T next() throws E {
			ThreadContext.bind(mSubject);
			try {
				return super.next();
			}
			finally {
				ThreadContext.unbindSubject();
			}
		}

		@Override
		public boolean hasNext() throws E {
			ThreadContext.bind(mSubject);
			try {
				return super.hasNext();
			}
			finally {
				ThreadContext.unbindSubject();
			}
		}

		@Override
		public void close() throws E {
			ThreadContext.bind(mSubject);
			try {
				super.close();
			}
			finally {
				// Logging out in finally ends the subject even when the underlying close throws.
				mSubject.logout();
				ThreadContext.unbindSubject();
			}
		}
	}

	/**
	 * Create a set of constraints from the {@link StatementSource}
	 */
	private Collection<Constraint> statementSourceToConstraints(final StatementSource theSource) throws DrasatorException {
		// The statements are copied into an in-memory graph because ICV.constraintsFromGraph takes
		// a Graph instead of a stream.
		Graph aGraph = Graphs.newGraph();
		StatementIteration<Exception> aIter = null;
		try {
			aIter = theSource.iteration();
			while (aIter.hasNext()) {
				aGraph.add(aIter.next());
			}

			return ICV.constraintsFromGraph(aGraph);
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);

			throw new DrasatorException(e);
		}
		finally {
			// Both the iteration and its source are closed quietly, so a close error never
			// replaces the returned constraints or an exception already being thrown.
			Iterations.closeQuietly(aIter);
			StatementSources.closeQuietly(theSource);
		}

	}
}
