/*
 * Converts reasoning proofs and explanation requests between their in-memory forms and protobuf
 * packets sent over SNARL. encode and decode choose the payload by datatype value: 6000 is a proof
 * list and 6001 is an explanation request. Each call translates the connection context through
 * SNARLConnectionContextCodec. Proof trees are walked recursively in both directions. A node's
 * expression becomes a graph of statements, its status is matched by enum ordinal, and its
 * children and optional alternate go through the same method. The explanation request helpers are
 * static so ReasoningCodec can reuse them for its own message types.
 */
package com.selrobex.drasator.protocols.snarl.reasoning;

import com.selrobex.barc.Converters;
import com.selrobex.barc.PacketDatatypeCodec;
import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.data.DataStream;
import com.selrobex.barc.data.SingletonDataStream;
import com.selrobex.barc.message.MessageStreamGroupHandler;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.base.Options;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.reasoning.ExplanationRequest;
import com.selrobex.drasator.protocols.reasoning.ProofPacketTypes;
import com.selrobex.drasator.protocols.reasoning.ReasoningPacketTypes;
import com.selrobex.drasator.protocols.snarl.SNARLConnectionContextCodec;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.reasoning.ProofList;
import com.selrobex.drasator.reasoning.ProofType;
import com.selrobex.drasator.reasoning.Proofs;
import com.selrobex.drasator.reasoning.DrasatorExplainer;
import com.selrobex.drasator.reasoning.DrasatorExplainerOptions;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import com.drasator.stark.Axiom;
import com.drasator.stark.Axioms;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;

public final class ProofCodec implements PacketDatatypeCodec<SPECMessageContext> {

    /**
     * Matches on the packet's type field, which is the same value decode switches on.
     */
    public boolean canDecode(final Protocol.BigPacket thePacket) {
        return ProofPacketTypes.Consts.VALUE_RANGE.contains(thePacket.getType());
    }

    public boolean canEncode(final Message<SPECMessageContext, ?> thePacket) {
        return thePacket.getDatatype() == ProofPacketTypes.Proof ||
               thePacket.getDatatype() == ProofPacketTypes.ExplanationRequest;
    }

    public DataStream encode(final Message<SPECMessageContext, ?> thePacket) throws EncodingException {
        // The context is encoded before the switch, so it is computed even when the default branch
        // then rejects the datatype.
        final Protocol.ConnectionContext aContext = SNARLConnectionContextCodec.encode(thePacket.getContext());
        // Switches on the datatype value, not the message type. decode pairs 6000 with
        // ProofPacketTypes.Proof and 6001 with ExplanationRequest, so these cases must stay in
        // step with it.
        switch (thePacket.getDatatype().value()) {
            case (6000): {
                // Id, message type and datatype are copied into the packet unchanged. The cast
                // assumes a 6000 message carries a ProofList; any other object throws
                // ClassCastException, not EncodingException.
                return SingletonDataStream.of(PacketUtils.packet(Cores.uid(thePacket.getId()), thePacket.getMessageType().value(), thePacket.getDatatype().value(), aContext, toProofList((ProofList) thePacket.getObject())));
            }
            case (6001): {
                // Delegates to the static toProtobuf, which ReasoningCodec also calls for its
                // explanation message types.
                return SingletonDataStream.of(PacketUtils.packet(Cores.uid(thePacket.getId()), thePacket.getMessageType().value(), thePacket.getDatatype().value(), aContext, toProtobuf((com.selrobex.drasator.protocols.reasoning.ExplanationRequest) thePacket.getObject())));
            }
            default: throw new EncodingException("Unknown or unsupported packet type in ProofTransformer: " + thePacket.getMessageType());
        }
    }

    /**
     * Rebuilds a Message from a packet: the id becomes a UUID again, the message type is resolved
     * through ReasoningPacketTypes, the datatype is fixed by the case, and each branch decodes the
     * context separately.
     */
    public Message<SPECMessageContext, ?> decode(final Protocol.BigPacket thePacket, final MessageStreamGroupHandler theGroup) throws DecodingException {
        try {
            switch (thePacket.getType()) {
                case (6000): {
                    // For 6000 the payload is parsed as a protobuf ProofList and then rebuilt as
                    // domain Proof trees.
                    final Message<SPECMessageContext, ProofList> aMessage = Message.create(
                        Cores.uuid(thePacket.getId()),
                        ReasoningPacketTypes.valueOf(thePacket.getMessageType()),
                        ProofPacketTypes.Proof,
                        SNARLConnectionContextCodec.decode(thePacket.getContext()),
                        toProofList(PacketUtils.decode(thePacket, ProofProtocol.ProofList.PARSER)));
                    return aMessage;
                }
                case (6001): {
                    final Message<SPECMessageContext, com.selrobex.drasator.protocols.reasoning.ExplanationRequest> aMessage = Message.create(
                        Cores.uuid(thePacket.getId()),
                        ReasoningPacketTypes.valueOf(thePacket.getMessageType()),
                        ProofPacketTypes.ExplanationRequest,
                        SNARLConnectionContextCodec.decode(thePacket.getContext()),
                        toExplanationRequest(PacketUtils.decode(thePacket, ProofProtocol.ExplanationRequest.PARSER)));
                    return aMessage;
                }
                default: throw new DecodingException("Unknown or unsupported packet type in ProofTransformer: " + thePacket.getType());
            }
        }
        catch (IOException e) {
            // Parsing the payload can fail with IOException; it is wrapped so callers only ever
            // see DecodingException from this method.
            throw new DecodingException(e);
        }
    }

    public ProofList toProofList(ProofProtocol.ProofList theRealProof) {
		// Wraps the eagerly converted list of top-level proofs; an empty protobuf list yields an
		// empty ProofList.
		return new ProofList(toProofs(theRealProof.getProofsList()));
	}

	public Proof toProof(ProofProtocol.Proof theProof) {
        // the status enums share their ordering
        final ProofType aStatus = ProofType.values()[theProof.getStatus().ordinal()];
        // An unset expression field reads as the protobuf default message, so a node encoded
        // without an expression decodes to an axiom built from zero statements.
        final Axiom aExpression = toAxiom(theProof.getExpression().getGraph());
        Iterable<Proof> aChildren = toProofs(theProof.getChildrenList());
        // Named graphs arrive as a lazy view that converts on each iteration, not as a copied
        // list.
        final Iterable<IRI> aNamedGraphs = toURIs(theProof.getNamedGraphsList());
        // Alternates chain recursively; when none is present, null is handed to Proofs.newProof as
        // is.
        final Proof aAlternate = theProof.hasAlternate() ? toProof(theProof.getAlternate()) : null;

        return Proofs.newProof(aExpression, aStatus, aChildren, aNamedGraphs, aAlternate);
	}

    private static List<IRI> toURIs(List<BARC.Resource> theResources) {
        // Lists.transform returns a lazy view backed by theResources, so conversion and the IRI
        // cast run on each access. A resource that converts to a non-IRI value throws
        // ClassCastException at that access, not when this method returns.
        return Lists.transform(theResources, new Function<BARC.Resource, IRI>() {
            public IRI apply(BARC.Resource theResource) {
                return (IRI) Converters.Stark.fromValue(theResource);
            }
        });
    }

    private static Axiom toAxiom(final BARC.Graph theGraph) {
        // Statements are gathered first because Axioms.fromStatements takes the whole list at
        // once; an empty graph gives an empty list.
        final List<Statement> aStatements = Lists.newArrayList();
        for (final BARC.Statement aStatement : theGraph.getStatementsList()) {
            aStatements.add(Converters.Stark.fromStatement(aStatement));
        }
        return Axioms.fromStatements(aStatements);
    }

    private static BARC.Graph toGraph(final Iterable<Statement> theStatements) {
        final BARC.Graph.Builder aBuilder = BARC.Graph.newBuilder();
        for (final Statement aStatement : theStatements) {
            aBuilder.addStatements(Converters.Stark.toStatement(aStatement));
        }
        return aBuilder.build();
    }

    /**
     * Unlike toURIs, this builds an eager list, so children are converted once, depth first, by
     * recursing through toProof.
     */
    private Iterable<Proof> toProofs(final Iterable<ProofProtocol.Proof> theProofNodes) {
        final List<Proof> aProofNodes = Lists.newArrayList();

        for (final ProofProtocol.Proof aNode : theProofNodes) {
            aProofNodes.add(toProof(aNode));
        }

        return aProofNodes;
    }


    /**
     * Reverse of the ProofProtocol.ProofList overload: each top-level Proof is serialized, along
     * with its whole subtree through toProof.
     */
    public ProofProtocol.ProofList toProofList(final ProofList theProofList) {
        final ProofProtocol.ProofList.Builder aProofBuilder = ProofProtocol.ProofList.newBuilder();

        aProofBuilder.addAllProofs(toProtobufNodes(theProofList));

        return aProofBuilder.build();
    }

    private Iterable<ProofProtocol.Proof> toProtobufNodes(final Iterable<Proof> theNodes) {
        final List<ProofProtocol.Proof> aProtobufNodes = Lists.newArrayList();

        for (final Proof aChildNode : theNodes) {
            aProtobufNodes.add(toProof(aChildNode));
        }
        return aProtobufNodes;
    }

    private static Iterable<BARC.Resource> toProtobufResources(final Iterable<IRI> theNodes) {
        final List<BARC.Resource> aProtobufNodes = Lists.newArrayList();

        for (final IRI aChildNode : theNodes) {
            aProtobufNodes.add(Converters.Stark.toValue(aChildNode));
        }
        return aProtobufNodes;
    }


    private ProofProtocol.Proof toProof(final Proof theProofNode) {
        final ProofProtocol.Proof.Builder aNodeBuilder = ProofProtocol.Proof.newBuilder();

        // The expression is optional on this side; leaving it unset makes the decoder see an empty
        // graph.
        if (theProofNode.getExpression() != null) {
            aNodeBuilder.getExpressionBuilder().setGraph(toGraph(theProofNode.getExpression()));
        }

        // Mirrors the decode side's ordinal mapping, so reordering either enum changes what a
        // status means on the wire.
        aNodeBuilder.setStatus(ProofProtocol.Proof.ProofNodeStatus.values()[theProofNode.getType().ordinal()]);
        aNodeBuilder.addAllNamedGraphs(toProtobufResources(theProofNode.getNamedGraphs()));

        if (theProofNode.hasAlternate()) {
            // The alternate's own children and alternates are serialized by the same recursion, so
            // stack depth grows with the length of a chain.
            aNodeBuilder.setAlternate(toProof(theProofNode.getAlternate()));
        }

        aNodeBuilder.addAllChildren(toProtobufNodes(theProofNode.getChildren()));

        return aNodeBuilder.build();
    }


    /**
     * Static so ReasoningCodec can call it without an instance. For INCONSISTENCY requests any
     * expression on the wire is ignored, and the shared DrasatorExplainer.INCONSISTENCY instance
     * is kept; toProtobuf later recognizes it by identity.
     */
    public static com.selrobex.drasator.protocols.reasoning.ExplanationRequest toExplanationRequest(final ProofProtocol.ExplanationRequest theRequest) {
        Axiom aExpression = DrasatorExplainer.INCONSISTENCY;

        if (theRequest.getType() == ProofProtocol.ExplanationRequest.Type.INFERENCE) {
            aExpression = toAxiom(theRequest.getExpression().getGraph());
        }
        else {
            // Only checked when assertions are enabled; otherwise any type other than INFERENCE is
            // treated as an inconsistency request.
            assert theRequest.getType() == ProofProtocol.ExplanationRequest.Type.INCONSISTENCY;
        }

        // Options are set only for fields present in the message, so absent fields leave those
        // keys unset in the new Options.
        final Options aOptions = Options.create();

        if (theRequest.hasCountLimit()) {
            aOptions.set(DrasatorExplainerOptions.COUNT_LIMIT, theRequest.getCountLimit());
        }

        if (theRequest.hasTimeLimit()) {
            aOptions.set(DrasatorExplainerOptions.TIME_LIMIT_MS, theRequest.getTimeLimit());
        }

        if (theRequest.hasMergeProofs()) {
            aOptions.set(DrasatorExplainerOptions.MERGE_EXPLANATIONS, theRequest.getMergeProofs());
        }

        if (theRequest.hasComputeGraphs()) {
            aOptions.set(DrasatorExplainerOptions.COMPUTE_NAMED_GRAPHS, theRequest.getComputeGraphs());
        }

        // Active graphs are set only when at least one is listed; an empty list leaves the option
        // unset rather than storing an empty list.
        if (theRequest.getActiveGraphsCount() > 0) {
            final List<IRI> aActiveGraphs = toURIs(theRequest.getActiveGraphsList());
            aOptions.set(DrasatorExplainerOptions.ACTIVE_GRAPHS, aActiveGraphs);
        }

        return new com.selrobex.drasator.protocols.reasoning.ExplanationRequest(aExpression, aOptions);
    }

    public static ProofProtocol.ExplanationRequest toProtobuf(final com.selrobex.drasator.protocols.reasoning.ExplanationRequest theRequest) {
        ProofProtocol.ExplanationRequest.Builder aBuilder = ProofProtocol.ExplanationRequest.newBuilder();
        // The type is chosen by reference identity. Only the exact INCONSISTENCY instance yields
        // INCONSISTENCY; an equal but distinct axiom is sent as INFERENCE.
        aBuilder.setType(theRequest.getExpression() == DrasatorExplainer.INCONSISTENCY ? ProofProtocol.ExplanationRequest.Type.INCONSISTENCY : ProofProtocol.ExplanationRequest.Type.INFERENCE);
        // The expression graph is always written, including for inconsistency requests, where the
        // decoder discards it.
        aBuilder.setExpression(ProofProtocol.Expression.newBuilder().setGraph(toGraph(theRequest.getExpression())));

        final Options aOptions = theRequest.getOptions();

        // The four scalar options are written unconditionally, so each has* check on the decoding
        // side is true and the decoded Options gets an explicit value for all four.
        aBuilder.setCountLimit(aOptions.get(DrasatorExplainerOptions.COUNT_LIMIT));
        aBuilder.setTimeLimit(aOptions.get(DrasatorExplainerOptions.TIME_LIMIT_MS));
        aBuilder.setMergeProofs(aOptions.get(DrasatorExplainerOptions.MERGE_EXPLANATIONS));
        aBuilder.setComputeGraphs(aOptions.get(DrasatorExplainerOptions.COMPUTE_NAMED_GRAPHS));
        aBuilder.addAllActiveGraphs(toProtobufResources(aOptions.get(DrasatorExplainerOptions.ACTIVE_GRAPHS)));

        return aBuilder.build();

    }
}
