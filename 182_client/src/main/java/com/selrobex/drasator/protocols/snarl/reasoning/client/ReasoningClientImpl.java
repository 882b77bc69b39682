/*
 * Implements the reasoning client by turning each call into an RPC message and sending it through
 * the execute method inherited from the delegating SNARL client. Both calls follow the same path:
 * build a message whose context is the read form of the caller's context, execute it, unpack the
 * result object, and turn every failure inside the try into a DrasatorException.
 */
package com.selrobex.drasator.protocols.snarl.reasoning.client;

import com.selrobex.common.base.Options;
import com.selrobex.common.openrdf.util.Expression;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.protocols.RpcContexts;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.reasoning.ExplanationRequest;
import com.selrobex.drasator.protocols.reasoning.ProofPacketTypes;
import com.selrobex.drasator.protocols.reasoning.ReasoningPacketTypes;
import com.selrobex.drasator.protocols.snarl.client.DelegatingSNARLClient;
import com.selrobex.drasator.protocols.snarl.client.SNARLClient;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.reasoning.DrasatorExplainer;
import com.google.common.base.Functions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.openrdf.model.URI;

final class ReasoningClientImpl extends DelegatingSNARLClient implements ReasoningClient {

    public ReasoningClientImpl(SNARLClient theClient) {
        super(theClient);
    }

    @Override
    public Iterable<Proof> explain(SPECMessageContext theContext, Expression theExpr, Options theOptions) throws DrasatorException {
        // Identity comparison: only the INCONSISTENCY instance itself selects the inconsistency
        // message, so an expression that merely equals it is sent as an inference to explain.
        final boolean aInconsistency = theExpr == DrasatorExplainer.INCONSISTENCY;

        final MessageType aMessageType = aInconsistency ? ReasoningPacketTypes.ExplainInconsistency
                : ReasoningPacketTypes.ExplainInference;

        // The request body bundles the expression and options, and the packet type is
        // ExplanationRequest whichever message type was chosen.
        Message<SPECMessageContext, ExplanationRequest> aPacket = Message.create(aMessageType,
                                                                                 ProofPacketTypes.ExplanationRequest,
                                                                                 RpcContexts.toReadContext(theContext),
                                                                                 new ExplanationRequest(theExpr, theOptions));

        try {
            Message<SPECMessageContext, Iterable<Proof>> aResult = execute(aPacket);

            // A null result object means no proofs, so callers get an empty list rather than null.
            return aResult.getObject() == null ? ImmutableList.<Proof>of() : aResult.getObject();
        } catch (Exception e) {
            // A DrasatorException is rethrown as it is, and anything else is wrapped. Callers
            // therefore only ever see DrasatorException.
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);

            throw new DrasatorException(e);
        }

    }

    @Override
    public boolean isConsistent(SPECMessageContext theContext, Collection<URI> theActiveGraphs) throws DrasatorException {
        // Graph URIs are sent as their string forms, copied into a list, so an empty collection
        // yields an empty list. The same IsConsistent constant serves as both message and packet
        // type. A null collection fails in Guava's transform before the try, so that exception is
        // not wrapped.
        Message<SPECMessageContext, List<String>> aPacket = Message.create(ReasoningPacketTypes.IsConsistent,
                                                                           ReasoningPacketTypes.IsConsistent,
                                                                           RpcContexts.toReadContext(theContext),
                                                                           Lists.newArrayList(Iterables.transform(theActiveGraphs, Functions.toStringFunction())));
        try {
            Message<SPECMessageContext, Boolean> aResult = execute(aPacket);

            // Unboxing happens inside the try, so a null result object surfaces as a wrapped
            // DrasatorException.
            return aResult.getObject();
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);

            throw new DrasatorException(e);
        }
    }
}
