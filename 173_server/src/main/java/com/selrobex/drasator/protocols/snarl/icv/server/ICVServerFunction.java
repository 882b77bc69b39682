/*
 * Serves the integrity-constraint requests of the RPC server for one database. Each request checks
 * that the caller is authenticated, then opens the constraint database named in the message
 * context and checks a read or write permission. It then edits the stored constraints, returns
 * them, or runs constraints against the data through a validator built over the constraint
 * database and a new database connection. Whoever finishes the work closes what was opened and
 * logs the Shiro subject out. For violation results, that duty passes to an iterator that carries
 * the subject bound to the request thread.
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
import java.util.List;
import java.util.Set;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.openrdf.model.IRI;
import org.openrdf.model.Model;

/**
 * Guice builds it with a kernel provider, so the kernel is looked up each time a logout is needed
 * rather than held directly.
 */
final class ICVServerFunction extends KernelServerFunction implements ServerFunction<SPECMessageContext> {

	/**
	 * The constraint db provider
	 */
	private final ConstraintDbProvider mConstraintDbProvider;

	/**
	 * Create a new ICVServerFunction
	 *
	 * @param theKernel the kernel
	 * @param theConstraintDbProvider the constraint db provider
	 */
	@Inject
	ICVServerFunction(final Provider<Kernel> theKernel, final ConstraintDbProvider theConstraintDbProvider) {
		super(theKernel);

		mConstraintDbProvider = theConstraintDbProvider;
	}

	@Override
	public Range<Integer> getMessageRange() {
		// The range of message type values this function claims, taken from ICVPacketType.
		return ICVPacketType.VALUE_RANGE;
	}

	@Override
	public boolean canHandle(final MessageType theType) {
		return ICVPacketType.contains(theType);
	}

	@Override
	public void handleMessage(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws Exception {

		// Runs before the constraint database is opened, so a failure here leaves nothing to
		// close.
		assertAuthenticated();

		String aDb = thePacket.getContext().getDatabase();
		ConstraintDb aConstraintDb = mConstraintDbProvider.openConstraintDb(aDb);
		// True means this method logs out in its finally block; false means processConstraints has
		// taken over that duty and this thread only drops its subject binding.
		boolean logout = true;
		try {
			switch (thePacket.getMessageType().value()) {
				case 300:
					// Every write case checks WRITE permission on constraints for this database
					// before changing anything.
					ShiroUtils.require(ActionType.WRITE, ICVResourceType.CONSTRAINTS, aDb);
					aConstraintDb.clearConstraints();
					sendBoolResponse(thePacket.getId(), theChannel, thePacket.getContext(), true);
					break;
				case 301:
					ShiroUtils.require(ActionType.WRITE, ICVResourceType.CONSTRAINTS, aDb);
					// The packet payload must be a StatementSource; statementSourceToConstraints
					// closes it whether parsing succeeds or fails.
					aConstraintDb.addConstraints(statementSourceToConstraints((StatementSource) thePacket.getObject()));
					sendBoolResponse(thePacket.getId(), theChannel, thePacket.getContext(), true);
					break;
				case 302:
					ShiroUtils.require(ActionType.WRITE, ICVResourceType.CONSTRAINTS, aDb);
					aConstraintDb.removeConstraints(statementSourceToConstraints((StatementSource) thePacket.getObject()));
					sendBoolResponse(thePacket.getId(), theChannel, thePacket.getContext(), true);
					break;
				case 303:
					ShiroUtils.require(ActionType.READ, ICVResourceType.CONSTRAINTS, aDb);
					// Needs only READ permission; the reply reuses the request id and message type
					// and streams the stored constraints as an RDF graph.
					theChannel.writeAndFlush(Message.create(thePacket.getId(), thePacket.getMessageType(), RDFTypes.GraphStream, thePacket.getContext(), ICV.constraintsToSource(aConstraintDb.getConstraints())));
					break;
				case 304:
				case 305:
				case 307:
					logout = false;
					// processConstraints() takes care of logging out
					processConstraints(thePacket, theChannel, aConstraintDb, (ICVPacketType)thePacket.getMessageType());
					break;
			}
		} finally {
			// Runs on every exit from the switch, including exceptions and message types that
			// match no case.
			aConstraintDb.close();
			if (logout) {
				mKernel.get().logout();
			}
			else {
                // The subject is only unbound here, not logged out, so a SubjectIteration that
                // captured it can still use it later.
                ThreadContext.unbindSubject();
			}
		}
	}

	/**
	 * Parses the request's constraint graph into a set and converts its graph names to IRIs, then
	 * lets the packet type choose one of three paths: convert one constraint to a string, check
	 * validity as a boolean, or stream violation bindings.
	 */
	private void processConstraints(final Message<SPECMessageContext, ?> thePacket,
	                                final Channel theChannel,
	                                final ConstraintDb aConstraintDb,
	                                final ICVPacketType theActionType) throws DrasatorException {
		ICVRequest aRequest = (ICVRequest) thePacket.getObject();
		Set<Constraint> aConstraints = ICV.constraintsFromGraph(aRequest.getConstraints());
		List<String> theActiveGraphs = aRequest.getGraphs();

		boolean logout = true;
		DatabaseConnection aConn = null;
		try {
			aConn = getConnection(thePacket.getContext(), true);

			ICValidatorIndex aValidator = new ICValidatorIndex(aConstraintDb, aConn);
			SecurityUtils.getSubject().isAuthenticated();
			List<IRI> aActiveGraphs = Converters.ToSesame.toURIs(theActiveGraphs, Contexts.ALL);
			// Convert uses only index 0 of this array, so with several constraints the one
			// converted depends on the set's iteration order, and with none it throws
			// ArrayIndexOutOfBoundsException.
			Constraint[] aConstraintArray = Iterables.toArray(aConstraints, Constraint.class);
			switch (theActionType) {
				case Convert: {
						String aConversionResult = aValidator.convertConstraint(aActiveGraphs, aConstraintArray[0]);
						sendStringResponse(theChannel, thePacket.getId(), thePacket.getContext(), aConversionResult);
					}
					break;

				case Validate: {
						boolean aValidationResult = aValidator.isValid(aActiveGraphs, aConstraintArray);
						sendBoolResponse(thePacket.getId(), theChannel, thePacket.getContext(), aValidationResult);
					}
					break;

				case Violations:
					// the connection and the subject are released when the result iteration is closed
					logout = false;
					// The reply's message type and datatype are both ViolationsResult; the
					// bindings are wrapped so that each later step of the iteration runs under
					// this request's subject.
					theChannel.writeAndFlush(
						Message.create(thePacket.getId(),
						               ICVPacketType.ViolationsResult,
						               (Datatype) (Object) ICVPacketType.ViolationsResult,
						               thePacket.getContext(),
						               new SubjectIteration<>((aValidator.getViolationBindings(aActiveGraphs, aConstraintArray)),
						                                                aConn)));
					break;
			}
		}
		catch (UnknownTransactionException e) {
			// Wrapped so callers see only the declared DrasatorException.
			throw new DrasatorException(e);
		}
		finally {
			aConstraintDb.close();
			// Skipped for violations, leaving the connection open and the subject logged in until
			// the iteration is closed.
			if (logout) {
				if (aConn != null) {
					aConn.close();
				}
				mKernel.get().logout();
			}
		}
	}

	/**
	 * Each call binds the captured subject to whatever thread runs it and unbinds it afterward.
	 * close() closes the inner iterator and then the connection, and logs out even if either close
	 * throws.
	 */
	private static class SubjectIteration<T> implements CloseableIterator<T> {
		private final DatabaseConnection mConn;
		/**
		 * Initialised at construction, which happens in processConstraints while the request
		 * thread still has its subject bound.
		 */
		private final Subject mSubject = SecurityUtils.getSubject();
		private final CloseableIterator<T> mIter;

		public SubjectIteration(final CloseableIterator<T> theIter, final DatabaseConnection theConn) {
			mIter = theIter;
			mConn = theConn;
		}

		@Override
		public T next() {
			ThreadContext.bind(mSubject);
			try {
				return mIter.next();
			} finally {
				ThreadContext.unbindSubject();
			}
		}

		@Override
		public boolean hasNext() {
			ThreadContext.bind(mSubject);
			try {
				return mIter.hasNext();
			} finally {
				ThreadContext.unbindSubject();
			}
		}

		@Override
		public void close() {
			ThreadContext.bind(mSubject);
			try {
				mIter.close();
				mConn.close();
			} finally {
				mSubject.logout();
				ThreadContext.unbindSubject();
			}
		}
	}

	/**
	 * Converts a statement source full of constraints into a collection of constraints.
	 *
	 * @param theSource the graph containing the constraints
	 * @return the set of constraints
	 * @throws DrasatorException if there is a problem
	 */
	private Collection<Constraint> statementSourceToConstraints(StatementSource theSource) throws DrasatorException {

		// Copies every statement into an in-memory model so that ICV.constraintsFromGraph receives
		// the whole graph at once.
		Model aGraph = Models2.newModel();
		StatementIterator aIter = null;
		try {
			aIter = theSource.statements();

			while (aIter.hasNext()) {
				aGraph.add(aIter.next());
			}

			return ICV.constraintsFromGraph(aGraph);
		} catch (Exception e) {
			// An existing DrasatorException is rethrown unchanged; anything else is wrapped.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		} finally {
			// Both the iterator and the source are closed on every path; the source is closed
			// quietly so a failure there does not replace the result or the original exception.
			AutoCloseables.close(aIter);
			StatementSources.closeQuietly(theSource);
		}
	}

}
