/*
 * Sends reasoning requests through the wrapped SNARL client and turns the replies into plain
 * results. Each call builds a Message whose type selects the server function, converts the
 * caller's context with RpcContexts.toReadContext, sends it with execute, and reads the reply's
 * object. explain sends an ExplanationRequest holding the expression and options. isConsistent
 * sends the active graph URIs as strings. Both methods pass a DrasatorException through unchanged
 * and wrap any other exception in one.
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

/**
 * The suppression applies to every member of the class, including the typed Message assignments
 * from execute.
 */
@SuppressWarnings("unchecked")
final class ReasoningClientImpl extends DelegatingSNARLClient implements ReasoningClient {
    /**
     * Create a new {@link ReasoningClientImpl}
     * @param theClient
     */
    public ReasoningClientImpl(SNARLClient theClient) {
        // The client goes to DelegatingSNARLClient, whose execute the methods below use to send
        // their messages.
        super(theClient);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Iterable<Proof> explain(final SPECMessageContext theContext, final Expression theExpr, final Options theOptions) throws DrasatorException {
        // This is an identity comparison, so only the INCONSISTENCY instance itself selects
        // inconsistency mode; any other Expression object, even an equal one, is sent as
        // ExplainInference.
        final boolean aInconsistency = theExpr == DrasatorExplainer.INCONSISTENCY;
        final MessageType aMessageType = aInconsistency ? ReasoningPacketTypes.ExplainInconsistency : ReasoningPacketTypes.ExplainInference;
        // The first type is what the server functions test in canHandle: ExplainInconsistency goes
        // to ExplainInconsistencyServerFunction and ExplainInference to
        // ExplainInferenceServerFunction. Both handlers cast the payload to ExplanationRequest.
        final Message<SPECMessageContext, ExplanationRequest> aPacket
                = Message.create(aMessageType,
                                 ProofPacketTypes.ExplanationRequest,
                                 RpcContexts.toReadContext(theContext),
                                 new ExplanationRequest(theExpr, theOptions));

        try {
            Message<SPECMessageContext, Iterable<Proof>> aResult = execute(aPacket);
            // A reply with no object becomes an empty immutable list, so callers always get
            // something they can iterate.
            return aResult.getObject() == null ? ImmutableList.<Proof>of() : aResult.getObject();
        }
        catch (Exception e) {
            // A DrasatorException is rethrown unchanged and anything else is wrapped, so callers
            // only ever see DrasatorException.
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isConsistent(final SPECMessageContext theContext, final Collection<URI> theActiveGraphs) throws DrasatorException {
        // Each URI is sent as its toString form, and IsConsistentServerFunction rebuilds URIs with
        // Values.uri. Lists.newArrayList copies the transformed view into a concrete list, which
        // the server casts to List<String>.
        final Message<SPECMessageContext, List<String>> aPacket
                = Message.create(ReasoningPacketTypes.IsConsistent,
                                 ReasoningPacketTypes.IsConsistent,
                                 RpcContexts.toReadContext(theContext),
                                 Lists.newArrayList(Iterables.transform(theActiveGraphs, Functions.toStringFunction())));
        try {
            // IsConsistentServerFunction replies with a Boolean payload. It answers true when
            // reasoning is not enabled on its connection.
            Message<SPECMessageContext, Boolean> aResult = execute(aPacket);
            // The result is auto-unboxed, so a null reply throws NullPointerException, which the
            // catch below wraps in a DrasatorException.
            return aResult.getObject();
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }
}
