/*
 * Serves ICV protocol messages against the database named in each message's context. Every message
 * is first checked for an authenticated subject. A constraint database is then opened and the
 * message type is switched on: clear, add and remove need WRITE permission, and listing needs
 * READ. Conversion, validation and violation requests go through processConstraints, which builds
 * an ICValidatorIndex over a database connection. The Shiro subject bound to the thread is shared
 * state: it is normally logged out when the message is done, but for violations logout is put off
 * until the SubjectIteration sent on the channel is closed.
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
 * Handles the ICV message types for one request at a time; mKernel, used for logout, is the kernel
 * provider held by KernelServerFunction.
 */
final class ICVServerFunction extends KernelServerFunction implements ServerFunction<SPECMessageContext> {

    /**
     * Gives a new ConstraintDb for each message; handleMessage's finally block closes every one it
     * opens.
     */
    private final ConstraintDbProvider mConstraintDbProvider;

    @Inject
    ICVServerFunction(Provider<Kernel> theKernel, ConstraintDbProvider theConstraintDbProvider) {
        super(theKernel);
        mConstraintDbProvider = theConstraintDbProvider;
    }

    /**
     * Both the range and canHandle defer to ICVPacketType, so the set of accepted types is defined
     * there.
     */
    public Range<Integer> getMessageRange() {
        return ICVPacketType.VALUE_RANGE;
    }

    public boolean canHandle(MessageType theType) {
        return ICVPacketType.contains(theType);
    }

    /**
     * Authentication is checked before the constraint database is opened, so an unauthenticated
     * request opens nothing; each branch then checks its own permission against the database name
     * before touching constraints.
     */
    public void handleMessage(Message<SPECMessageContext, ?> thePacket, Channel theChannel) throws Exception {
        assertAuthenticated();

        String aDb = thePacket.getContext().getDatabase();

        ConstraintDb aConstraintDb = mConstraintDbProvider.openConstraintDb(aDb);

        // Records who ends the subject's session: true means this method logs out in finally;
        // false hands that job on, and here the subject is only unbound from the thread.
        boolean logout = true;
        try {
            // A type that matches no case falls to default and does nothing, so no response is
            // sent, though the subject is still logged out.
            switch (thePacket.getMessageType().value()) {
                case 300:
                    // Clearing, adding and removing all need WRITE on this database's constraints;
                    // listing needs only READ.
                    DrasatorSecurityUtils.checkPermission(ActionType.WRITE, ICVResourceType.CONSTRAINTS, aDb);

                    aConstraintDb.clearConstraints();

                    sendBoolResponse(thePacket.getId(), theChannel, thePacket.getContext(), true);
                    break;
                case 301:
                    DrasatorSecurityUtils.checkPermission(ActionType.WRITE, ICVResourceType.CONSTRAINTS, aDb);

                    // The payload is cast straight to StatementSource; any other payload type
                    // throws ClassCastException, and finally still closes the database and logs
                    // out.
                    aConstraintDb.addConstraints(statementSourceToConstraints((StatementSource) thePacket.getObject()));

                    sendBoolResponse(thePacket.getId(), theChannel, thePacket.getContext(), true);
                    break;
                case 302:
                    DrasatorSecurityUtils.checkPermission(ActionType.WRITE, ICVResourceType.CONSTRAINTS, aDb);

                    aConstraintDb.removeConstraints(statementSourceToConstraints((StatementSource) thePacket.getObject()));

                    sendBoolResponse(thePacket.getId(), theChannel, thePacket.getContext(), true);
                    break;
                case 303:
                    DrasatorSecurityUtils.checkPermission(ActionType.READ, ICVResourceType.CONSTRAINTS, aDb);

                    // The reply reuses the request's id and type and streams the stored
                    // constraints back as an RDF graph.
                    theChannel.writeAndFlush(Message.create(thePacket.getId(),
                                                          thePacket.getMessageType(),
                                                          RDFTypes.GraphStream,
                                                          thePacket.getContext(),
                                                          ICV.constraintsToSource(aConstraintDb.getConstraints())));
                    break;
                case 304:
                case 305:
                case 307:
                    // the subject is logged out by processConstraints or by the returned violations iteration
                    logout = false;
                    // The message type is cast to ICVPacketType so processConstraints can switch
                    // on it as an enum.
                    processConstraints(thePacket, theChannel, aConstraintDb, (ICVPacketType) thePacket.getMessageType());
                    break;
                default:
                    break;
            }
        } finally {
            // Runs on every path, including a failed permission check.
            aConstraintDb.close();

            if (logout) {
                mKernel.get().logout();
            }
            else {
                // Only the thread binding is dropped here, so the subject stays logged in for
                // whoever now owns the logout.
                ThreadContext.unbindSubject();
            }
        }
    }

    /**
     * Parses the constraints and graph names from the ICVRequest, opens a connection and
     * validator, then answers according to theActionType with a string, a boolean or a stream of
     * violations.
     */
    private void processConstraints(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel, final ConstraintDb theConstraintDb, final ICVPacketType theActionType) throws DrasatorAuthenticationException, DrasatorAuthorizationException, DrasatorException {
        ICVRequest aRequest = (ICVRequest) thePacket.getObject();

        Set<Constraint> aConstraints = ICV.constraintsFromGraph(aRequest.getConstraints());
        List<String> theActiveGraphs = aRequest.getGraphs();

        boolean logout = true;

        DatabaseConnection aConn = null;

        try {
            aConn = getConnection(thePacket.getContext(), true);

            ICValidatorIndex aValidator = new ICValidatorIndex(theConstraintDb, aConn);

            SecurityUtils.getSubject().isAuthenticated();

            List<URI> aActiveGraphs = Converters.ToSesame.toURIs(theActiveGraphs, Contexts.ALL);
            // The validator methods take arrays; the set's iteration order fixes the element
            // order.
            Constraint[] aConstraintArray = Iterables.toArray(aConstraints, Constraint.class);

            switch (theActionType) {
                case Convert:
                    // Only the first constraint is converted; an empty constraint set makes index
                    // 0 throw ArrayIndexOutOfBoundsException.
                    String aConversionResult = aValidator.convertConstraint(aActiveGraphs, aConstraintArray[0]);
                    sendStringResponse(theChannel, thePacket.getId(), thePacket.getContext(), aConversionResult);
                    break;
                case Validate:
                    boolean aValidationResult = aValidator.isValid(aActiveGraphs, aConstraintArray);
                    sendBoolResponse(thePacket.getId(), theChannel, thePacket.getContext(), aValidationResult);
                    break;
                case Violations:
                    // the iteration logs out the subject when it is closed
                    logout = false;

                    Iteration<ConstraintViolation<BindingSet>, DrasatorException> aViolations = aValidator.getViolationBindings(aActiveGraphs, aConstraintArray);

                    // The violations are wrapped so that the subject bound now is bound again each
                    // time the iteration is advanced or closed after this method returns.
                    theChannel.writeAndFlush(Message.create(thePacket.getId(),
                                                            ICVPacketType.ViolationsResult,
                                                            ICVPacketType.ViolationsResult,
                                                            thePacket.getContext(),
                                                            SubjectIteration.create(aViolations)));
                    break;
                default:
                    break;
            }
        } catch (UnknownTransactionException e) {
            throw new DrasatorException(e);
        } finally {
            // Closed here on every path; handleMessage's finally also calls close on it after this
            // returns.
            theConstraintDb.close();

            // Convert, Validate and a type with no matching case all log out here, as does a
            // failure before the Violations case is reached.
            if (logout) {
                mKernel.get().logout();
            }
        }
    }

    /**
     * Binds the subject that created it to the current thread for each call and logs it out on close.
     */
    private static final class SubjectIteration<T, E extends Exception>
            extends DelegatingIteration<T, E> {

        /**
         * Captured at construction, so the iteration must be created on a thread where the
         * requesting subject is bound.
         */
        private final Subject mSubject;

        protected SubjectIteration(final Iteration<T, E> theIter) {
            super(theIter);
            mSubject = SecurityUtils.getSubject();
        }

        public static <T, E extends Exception> Iteration<T, E> create(final Iteration<T, E> theIteration) {
            return new SubjectIteration<T, E>(theIteration);
        }

        @Override
        public T next() throws E {
            // The subject is bound only for this call and unbound after it, so the thread keeps no
            // subject between calls.
            ThreadContext.bind(mSubject);
            try {
                return super.next();
            } finally {
                ThreadContext.unbindSubject();
            }
        }

        @Override
        public boolean hasNext() throws E {
            ThreadContext.bind(mSubject);
            try {
                return super.hasNext();
            } finally {
                ThreadContext.unbindSubject();
            }
        }

        @Override
        public void close() throws E {
            ThreadContext.bind(mSubject);
            try {
                super.close();
            } finally {
                // Logout sits in finally so it runs even if closing the delegate throws, and it
                // comes before unbinding so the subject is still bound while it logs out.
                mSubject.logout();
                ThreadContext.unbindSubject();
            }
        }
    }

    /**
     * Copies every statement from the source into an in-memory graph and then parses constraints
     * from the whole graph, so statements of one constraint may come in any order.
     */
    private Collection<Constraint> statementSourceToConstraints(final StatementSource theSource) throws DrasatorException {
        Graph aGraph = Graphs.newGraph();

        // Declared outside try so that finally can reach it; it stays null if
        // theSource.iteration() throws.
        StatementIteration<Exception> aIter = null;

        try {
            aIter = theSource.iteration();

            while (aIter.hasNext()) {
                aGraph.add(aIter.next());
            }

            return ICV.constraintsFromGraph(aGraph);
        } catch (Exception e) {
            // DrasatorExceptions pass through unchanged; any other exception is wrapped.
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);

            throw new DrasatorException(e);
        } finally {
            // Both the iteration and the source are closed on success and on failure alike.
            Iterations.closeQuietly(aIter);
            StatementSources.closeQuietly(theSource);
        }
    }
}
