/*
 * Converts ICV messages to and from SNARL packets, choosing the wire form by the numeric code 300
 * to 307. encode switches on the message's datatype; decode switches on the packet's message type,
 * and it rebuilds the SPECMessageContext from the packet's connection context. Codes 301 to 303
 * carry RDF statements that may span several packets. encode hands the statement source to
 * RDFDataStream. decode opens one MessageStream per id in the group handler on the first packet
 * and forwards later packets to it. Codes 304, 305 and 307 carry an ICVRequest protobuf, and 306
 * carries constraint violations.
 */
package com.selrobex.drasator.protocols.snarl.icv;

import com.selrobex.barc.Converters;
import com.selrobex.barc.PacketDatatypeCodec;
import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.data.DataStream;
import com.selrobex.barc.data.RDFDataStream;
import com.selrobex.barc.data.SingletonDataStream;
import com.selrobex.barc.io.DefaultBigPacketFactory;
import com.selrobex.barc.message.MessageStream;
import com.selrobex.barc.message.MessageStreamGroupHandler;
import com.selrobex.barc.rdf.StreamStatementIterator;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.protobuf.core.Core;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.rio.parser.ParserConfigs;
import com.selrobex.drasator.ContextSets;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.icv.AbstractConstraintViolation;
import com.selrobex.drasator.icv.Constraint;
import com.selrobex.drasator.icv.ConstraintViolation;
import com.selrobex.drasator.icv.ICV;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.icv.ICVPacketType;
import com.selrobex.drasator.protocols.icv.ICVRequest;
import com.selrobex.drasator.protocols.snarl.SNARLConnectionContextCodec;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

import org.openrdf.model.Model;
import org.openrdf.query.BindingSet;

/**
 * <p>
 * Encodes and decodes ICV messages over SNARL.
 * </p>
 *
 *
 */
public final class ICVPacketCodec implements PacketDatatypeCodec<SPECMessageContext> {

	ICVPacketCodec() {}

	@Override
	public boolean canDecode(final Protocol.BigPacket thePacket) {
		return ICVPacketType.VALUE_RANGE.contains(thePacket.getType());
	}

	@Override
	public boolean canEncode(Message thePacket) {
		return ICVPacketType.contains(thePacket.getDatatype());
	}

	@Override
	public DataStream encode(final Message<SPECMessageContext, ?> thePacket) throws EncodingException {
		// Encoded once up front because every branch attaches the same context to its packets.
		final Protocol.ConnectionContext aContext = SNARLConnectionContextCodec.encode(thePacket.getContext());

		switch (thePacket.getDatatype().value()) {
			// Clear carries no body; decode maps code 300 back to ICVPacketType.Clear for both
			// message type and datatype.
			case 300: {
				return SingletonDataStream.of(PacketUtils.packet(Cores.uid(thePacket.getId()),
				                                                 300,
				                                                 300,
				                                                 aContext));
			}
			case 301:
				// fall-through intentional
			case 302:
				// fall-through intentional
			case 303:
				// The payload for these three codes must be a StatementSource; any other object
				// fails the cast.
				StatementSource theSrc = (StatementSource) thePacket.getObject();

				final Core.UID aId = Cores.uid(thePacket.getId());

				// With no source, a single empty packet is still sent, so the receiver learns
				// which of the three codes was meant.
				if (theSrc == null) {
					return SingletonDataStream.of(PacketUtils.packet(aId, thePacket.getMessageType().value(), thePacket.getDatatype().value(), aContext));
				}

				try {
					// Every packet the factory builds carries the same id, message type, datatype
					// and context, which lets decode group the packets into one stream by id.
					return RDFDataStream.create(theSrc, new DefaultBigPacketFactory(aId, thePacket.getMessageType().value(), thePacket.getDatatype().value(), aContext));
				}
				catch (Exception e) {
					// Closed here before rethrowing so the source is not left open when no data
					// stream is returned.
					StatementSources.closeQuietly(theSrc);
					throw new EncodingException("There was an error while serializing the constraints", e);
				}
			// Codes 304, 305 and 307 differ only in their code; each body is the ICVRequest
			// converted by toSNARL.
			case 304:
				return SingletonDataStream.of(PacketUtils.packet(Cores.uid(thePacket.getId()),
				                                                 304,
				                                                 304,
				                                                 aContext,
				                                                 toSNARL((ICVRequest) thePacket.getObject())));
			case 305:
				return SingletonDataStream.of(PacketUtils.packet(Cores.uid(thePacket.getId()),
				                                                 305,
				                                                 305,
				                                                 aContext,
				                                                 toSNARL((ICVRequest) thePacket.getObject())));
			// The violation iterator is fully drained and closed by encodeViolations before the
			// packet is built.
			case 306:
				return SingletonDataStream.of(PacketUtils.packet(Cores.uid(thePacket.getId()),
				                                                 306,
				                                                 306,
				                                                 aContext,
				                                                 encodeViolations((CloseableIterator<ConstraintViolation<BindingSet>>) thePacket.getObject())));
			case 307:
				return SingletonDataStream.of(PacketUtils.packet(Cores.uid(thePacket.getId()),
				                                                 307,
				                                                 307,
				                                                 aContext,
				                                                 toSNARL((ICVRequest) thePacket.getObject())));
			default:
				throw new EncodingException("Cannot transform, unsupported ICV packet type: " + thePacket.getDatatype());
		}

	}

	/**
	 * Copies the graph names and converts the constraint Model to SNARL form; fromSNARL below
	 * performs the inverse for decode.
	 */
	private ICVSNARL.ICVRequest toSNARL(final ICVRequest theRequest) {
		return ICVSNARL.ICVRequest.newBuilder()
		                        .addAllGraphs(theRequest.getGraphs())
		                        .setConstraints(Converters.ToSNARL.toGraph(theRequest.getConstraints()))
		                        .build();
	}

	private ICVRequest fromSNARL(final ICVSNARL.ICVRequest theICVRequest) {
		return new ICVRequest(theICVRequest.getGraphsList(), Converters.ToSesame.toGraph(theICVRequest.getConstraints()));
	}

	@Override
	public Message<SPECMessageContext, ?> decode(final Protocol.BigPacket thePacket, final MessageStreamGroupHandler theGroup) throws DecodingException {
		try {
			// Any IOException or RuntimeException from here on, including a failed cast or parse,
			// is wrapped in a DecodingException.
			final SPECMessageContext aContext = SNARLConnectionContextCodec.decode(thePacket.getContext());

			switch (thePacket.getMessageType()) {
				case 300:
					return Message.create(Cores.uuid(thePacket.getId()),
					                      ICVPacketType.Clear,
					                      ICVPacketType.Clear,
					                      aContext);
				case 301:
					// fall-through intentional
				case 302:
					// fall-through intentional
				case 303:
					final UUID aId = Cores.uuid(thePacket.getId());

					// A stream already exists for this id, so the packet is a continuation; null
					// tells the caller that no new message was produced.
					if (theGroup.containsStream(aId)) {
						theGroup.sendToStream(aId, thePacket);
						return null;
					}
					else {
						// The first packet for an id opens the stream and is sent into it before
						// the iterator wraps it, so its statements are the first the iterator
						// reads.
						MessageStream aStream = theGroup.openStream(aId);

						theGroup.sendToStream(aId, thePacket);

						final StreamStatementIterator aIter = new StreamStatementIterator(aStream);

						// Message type and datatype are read from separate packet fields; for
						// example, a packet with both set to 302 yields ICVPacketType.valueOf(302)
						// for each.
						Message<SPECMessageContext, ?> aMessage = Message.create(aId,
						                                                         ICVPacketType.valueOf(thePacket.getMessageType()),
						                                                         ICVPacketType.valueOf(thePacket.getType()),
						                                                         aContext,
						                                                         StreamStatementSources.oneTime(ParserConfigs.strict()).create(aIter, null));

						return aMessage;
					}
				case 304:
				case 305:
				case 307:
					// The body is parsed as an ICVSNARL.ICVRequest and turned back into a
					// Sesame-model ICVRequest.
					return Message.create(Cores.uuid(thePacket.getId()),
					                      ICVPacketType.valueOf(thePacket.getMessageType()),
					                      ICVPacketType.valueOf(thePacket.getType()),
					                      aContext,
					                      fromSNARL(PacketUtils.decode(thePacket, ICVSNARL.ICVRequest.PARSER)));
				case 306:
					return Message.create(Cores.uuid(thePacket.getId()),
					                      ICVPacketType.ViolationsResult,
					                      ICVPacketType.ViolationsResult,
					                      aContext,
					                      decodeViolations(PacketUtils.decode(thePacket, ICVSNARL.Violations.PARSER)));
				default:
					throw new DecodingException("Cannot transform, unsupported ICV packet type: " + thePacket.getType());
			}
		}
		catch (IOException | RuntimeException e) {
			throw new DecodingException(e);
		}
	}

	/**
	 * Builds the entire Violations message in memory. Each constraint is wrapped in a one-element
	 * set, turned into a statement source, collected into a model and converted to a SNARL graph.
	 * Its binding sets are drained into a list. Any failure becomes an EncodingException.
	 */
	private static ICVSNARL.Violations encodeViolations(CloseableIterator<ConstraintViolation<BindingSet>> violations) throws EncodingException {
		try {
			ICVSNARL.Violations.Builder aViolations = ICVSNARL.Violations.newBuilder();

			while (violations.hasNext()) {
				final ConstraintViolation<BindingSet> aViolation = violations.next();

				aViolations.addViolationBuilder()
								.setConstraint(Converters.ToSNARL.toGraph(StatementSources.toModel(ICV.constraintsToSource(Collections.singleton(aViolation.getConstraint())))))
								.addAllBindings(Converters.ToSNARL.toBindingSets(CloseableIterator.toList(aViolation.getViolations())))
								.build();
			}

			return aViolations.build();
		}
		catch (Exception e) {
			throw new EncodingException("There was an error while encoding violations", e);
		}
		finally {
			// The input iterator is closed whether or not encoding succeeded.
			violations.close();
		}
	}

	/**
	 * The transform is lazy, so each protobuf entry is converted only when the returned iterator
	 * reaches it. A conversion failure therefore surfaces during iteration rather than at decode
	 * time.
	 */
	private static CloseableIterator<ConstraintViolation<BindingSet>> decodeViolations(ICVSNARL.Violations violations) throws DecodingException {
		return CloseableIterator.transform(violations.getViolationList().iterator(),
		                 theViolation -> {
			                 try {
				                 final Model aConstraintGraph = Converters.ToSesame.toGraph(theViolation.getConstraint());

				                 // Each graph was built from a single constraint in
				                 // encodeViolations. If the graph yields no constraint or more
				                 // than one, getOnlyElement throws.
				                 final Constraint aConstraint = Iterables.getOnlyElement(ICV.constraintsFromGraph(aConstraintGraph));

				                // The encoded violation carries only the constraint and bindings,
				                // so the rebuilt violation is scoped to ContextSets.ALL.
				                return new AbstractConstraintViolation<BindingSet>(ContextSets.ALL, aConstraint) {
					                @Override
					                public CloseableIterator<BindingSet> getViolations() throws DrasatorException {
						                // The stored binding list is converted afresh on each
						                // call, so the violations can be read more than once.
						                return CloseableIterator.toCloseable(Converters.ToSesame.toBindingSets(theViolation.getBindingsList()).iterator());
					                }
				                };
			                }
			                 catch (DrasatorException e) {
				                // DrasatorException is checked and the transform function cannot
				                // throw it, so it is rethrown unchecked.
				                throw new RuntimeException(e);
			                 }
		                 });
	}
}
