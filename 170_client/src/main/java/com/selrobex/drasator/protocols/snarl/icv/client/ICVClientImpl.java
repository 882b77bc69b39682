/*
 * Sends ICV requests through the wrapped SNARL client and turns the replies into constraints,
 * violation iterations, validity flags or converted strings. Add, remove, clear and convert send a
 * write context, while get, isValid and getViolationBindings send a read context. Add and remove
 * pass the caller's statement source as a graph stream. Validation and convert go through
 * executeICV, which bundles constraints and active graph names into an ICVRequest whose packet
 * type also names the datatype of the reply.
 */
package com.selrobex.drasator.protocols.snarl.icv.client;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.common.openrdf.model.Graphs;
import com.selrobex.common.protocols.rpc.Datatype;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.common.protocols.rpc.RDFTypes;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.icv.Constraint;
import com.selrobex.drasator.icv.ConstraintViolation;
import com.selrobex.drasator.icv.ICV;
import com.selrobex.drasator.protocols.RpcContexts;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.icv.ICVPacketType;
import com.selrobex.drasator.protocols.icv.ICVRequest;
import com.selrobex.drasator.protocols.snarl.client.DelegatingSNARLClient;
import com.selrobex.drasator.protocols.snarl.client.SNARLClient;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;

import org.openrdf.model.URI;
import org.openrdf.query.BindingSet;

/**
 * Exposes the ICV operations over SNARL by sending ICV packets through the wrapped client. Every
 * failure reaches the caller as a DrasatorException.
 */
public final class ICVClientImpl extends DelegatingSNARLClient implements ICVSNARLClient {

    public ICVClientImpl(SNARLClient c) {
        super(c);
    }

    @Override
    public void addConstraints(SPECMessageContext theContext, StatementSource theConstraints) throws DrasatorException {
        try {
            execute(Message.create(ICVPacketType.Add, RDFTypes.GraphStream, RpcContexts.toWriteContext(theContext), theConstraints));
        }
        catch (Exception e) {
            // A DrasatorException is rethrown unchanged. Any other exception is wrapped once, so
            // callers only ever see DrasatorException.
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);

            throw new DrasatorException(e);
        }
    }

    @Override
    public void removeConstraints(SPECMessageContext theContext, StatementSource theConstraints) throws DrasatorException {
        try {
            execute(Message.create(ICVPacketType.Remove, RDFTypes.GraphStream, RpcContexts.toWriteContext(theContext), theConstraints));
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);

            throw new DrasatorException(e);
        }
    }

    @Override
    public void clearConstraints(SPECMessageContext theContext) throws DrasatorException {
        try {
            // Clear carries no payload, so its datatype is None and no object is passed.
            execute(Message.create(ICVPacketType.Clear, PrimitiveTypes.None, RpcContexts.toWriteContext(theContext)));
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);

            throw new DrasatorException(e);
        }
    }

    @Override
    public Iterable<Constraint> getConstraints(SPECMessageContext theContext) throws DrasatorException {
        try {
            // The reply object is a StatementSource of the stored constraints as RDF; it is read
            // into a graph and then parsed into Constraint objects.
            Message<SPECMessageContext, StatementSource> aResponse = execute(Message.create(ICVPacketType.Get, PrimitiveTypes.None, RpcContexts.toReadContext(theContext)));

            return ICV.constraintsFromGraph(StatementSources.toGraph(aResponse.getObject()));
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);

            throw new DrasatorException(e);
        }
    }

    @Override
    public Iteration<ConstraintViolation<BindingSet>, DrasatorException> getViolationBindings(SPECMessageContext theContext, Collection<URI> theActiveGraphs, Constraint[] theConstraints) throws DrasatorException {
        // The reply to a Violations packet is returned as the violation iteration; its element
        // type comes only from the generic result of executeICV.
        return executeICV(ICVPacketType.Violations, RpcContexts.toReadContext(theContext), theConstraints, theActiveGraphs);
    }

    @Override
    public boolean isValid(SPECMessageContext theContext, Collection<URI> theActiveGraphs, Constraint[] theConstraints) throws DrasatorException {
        return executeICV(ICVPacketType.Validate, RpcContexts.toReadContext(theContext), theConstraints, theActiveGraphs);
    }

    /**
     * T is not checked here: the reply object is handed back as whatever type the caller expects,
     * so each packet type must be paired with the matching return type.
     */
    private <T, Type extends Datatype & MessageType> T executeICV(Type thePacketType, SPECMessageContext theContext, Constraint[] theConstraints, Collection<URI> theActiveGraphs) throws DrasatorException {
        // These checks run before the try block, so a null argument surfaces as
        // IllegalArgumentException rather than being wrapped.
        Preconditions.checkArgument(theActiveGraphs != null, "Cannot get the violations of null contexts");
        Preconditions.checkArgument(theConstraints != null, "Cannot get the violations of null constraints");

        try {
            // The same packet constant is passed twice, once as the message type and once as the
            // payload datatype; the cast makes the first argument a plain MessageType.
            Message<SPECMessageContext, ICVRequest> aPacket = Message.create((MessageType) thePacketType, thePacketType, theContext, newICVRequest(theConstraints, theActiveGraphs));

            Message<SPECMessageContext, T> aResult =  execute(aPacket);

            return aResult.getObject();
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);

            throw new DrasatorException(e);
        }
    }

    private ICVRequest newICVRequest(Constraint[] theConstraints, Collection<URI> theActiveGraphs) throws Exception {
        // Constraints are serialized to RDF statements and then copied into an in-memory graph, so
        // the request holds all statements rather than a live source.
        StatementSource aStatements = ICV.constraintsToSource(Arrays.asList(theConstraints));

        // Active graph URIs are sent as their toString forms in iteration order; for example two
        // URIs yield a two-element string list, and an empty collection gives an empty list.
        return new ICVRequest(Lists.newArrayList(Iterables.transform(theActiveGraphs, Functions.toStringFunction())), Graphs.newGraph(Iterations.toIterator(aStatements.iteration())));
    }

    @Override
    public String convertConstraint(SPECMessageContext theContext, Collection<URI> theActiveGraphs, Constraint theConstraint) throws DrasatorException {
        // The single constraint is wrapped in a one-element array to reuse the validation request
        // format; unlike validation, this sends a write context.
        return executeICV(ICVPacketType.Convert, RpcContexts.toWriteContext(theContext), new Constraint[]{theConstraint}, theActiveGraphs);
    }
}
