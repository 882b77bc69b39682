/*
 * Carries out the reasoning calls by building one RPC message per call, with the caller's context
 * passed through toReadContext, and handing it to execute from the delegating SNARL client. Each
 * call unwraps the reply's object, and any failure leaves as a DrasatorException.
 */
package com.selrobex.drasator.protocols.snarl.reasoning.client;

import com.selrobex.common.base.Options;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.drasator.DrasatorException;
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

import com.drasator.stark.Axiom;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;

final class ReasoningClientImpl extends DelegatingSNARLClient implements ReasoningClient {

	/**
	 * theClient goes to the delegating base, whose execute all three calls below use.
	 */
	public ReasoningClientImpl(SNARLClient theClient) {
		super(theClient);
	}

	@Override
	public Iterable<Proof> explain(SPECMessageContext theContext, Axiom theExpr, Options theOpts) throws DrasatorException {
		// This is an identity test, so only the INCONSISTENCY constant itself selects
		// ExplainInconsistency; any other Axiom object, even an equal one, asks for an inference
		// explanation.
		boolean aInconsistency = theExpr == DrasatorExplainer.INCONSISTENCY;

		MessageType aMessageType =
			aInconsistency
				? ReasoningPacketTypes.ExplainInconsistency
				: ReasoningPacketTypes.ExplainInference;

		// The request bundles both the axiom and the caller's options, so explainer settings
		// travel with the message.
		Message<SPECMessageContext, ExplanationRequest> aPacket = Message.create(aMessageType, ProofPacketTypes.ExplanationRequest, toReadContext(theContext), new ExplanationRequest(theExpr, theOpts));

		try {
			Message<SPECMessageContext, Iterable<Proof>> aResult = execute(aPacket);

			// A reply with no object yields an empty list rather than null, so callers can iterate
			// the result without a null check.
			return aResult.getObject() == null ? ImmutableList.<Proof>of(): aResult.getObject();

		}
		catch (Exception e) {
			// A DrasatorException is rethrown unchanged and anything else is wrapped, so callers
			// only ever see DrasatorException.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	@Override
	public boolean isConsistent(SPECMessageContext theContext, Collection<IRI> theActiveGraphs) throws DrasatorException {
		// Graph IRIs are sent as their string forms; Iterables.transform is lazy, so
		// Lists.newArrayList copies them into a fixed list before the message is built.
		Message<SPECMessageContext, List<String>> aPacket = Message.create(ReasoningPacketTypes.IsConsistent, ReasoningPacketTypes.IsConsistent, toReadContext(theContext), Lists.newArrayList(Iterables.transform(theActiveGraphs, Functions.toStringFunction())));

		try {
			Message<SPECMessageContext, Boolean> aResult = execute(aPacket);

			// A null Boolean here fails on unboxing with NullPointerException, which the catch
			// below wraps in DrasatorException.
			return aResult.getObject();

		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	@Override
	public Iterable<Statement> exportSchema(SPECMessageContext theContext) throws DrasatorException {
        Message<SPECMessageContext, StatementSource> aPacket = Message.create(ReasoningPacketTypes.ExportSchema, ReasoningPacketTypes.ExportSchema, toReadContext(theContext));

		try {
            Message<SPECMessageContext, StatementSource> aResult = execute(aPacket);

            // The StatementSource in the reply is turned into statements by
            // StatementSources.toModel, and any failure there is wrapped by the catch below like
            // an RPC failure.
            return StatementSources.toModel(aResult.getObject());
        }
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}
}
