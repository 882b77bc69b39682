/*
 * Converts ICV messages to and from SNARL packets. encode turns an outgoing Message into a
 * DataStream. Request kinds become one packet holding an ICVSNARL.ICVRequest, and a violation
 * result becomes one packet holding ICVSNARL.Violations. Kinds that carry statements become either
 * one empty packet or an RDF stream split across big packets. decode reverses this by switching on
 * the packet's message type. For streamed kinds it uses the MessageStreamGroupHandler, so only the
 * first packet of a stream yields a Message and later packets are fed into that stream. Both
 * directions convert the context with SNARLConnectionContextCodec.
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
import com.selrobex.barc.rdf.StreamingStatementIteration;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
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
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;

import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

import org.openrdf.model.Graph;
import org.openrdf.query.BindingSet;

/**
 * PacketCodec for ICV related rpcs
 */
public final class ICVPacketCodec implements PacketDatatypeCodec<SPECMessageContext> {

	/**
	 * Package-private; ICVSNARLProtocolModule in this package binds the class into the set of
	 * packet codecs.
	 */
	ICVPacketCodec(){}

	public boolean canDecode(final Protocol.BigPacket theBigPacket) {
		// This tests the packet's type code, while decode switches on getMessageType instead.
		return ICVPacketType.VALUE_RANGE.contains(theBigPacket.getType());
	}

	public boolean canEncode(final Message theMessage) {
		// This tests the datatype, which is the same value encode switches on.
		return ICVPacketType.contains(theMessage.getDatatype());
	}

	@Override
	public DataStream encode(final Message<SPECMessageContext, ?> theMessage) throws EncodingException {
		// The context is encoded once, before the switch, and attached to every packet built below
		// whichever case is taken.
		final Protocol.ConnectionContext aContext = SNARLConnectionContextCodec.encode(theMessage.getContext());

		// the switch is on the numeric ICV packet type codes
		switch (theMessage.getDatatype().value()) {
			case 301: {
				// The payload is a StatementSource. A null source yields one packet with the id,
				// both type codes and the context, but no statements.
				final StatementSource theSrc = (StatementSource) theMessage.getObject();
				final Core.UID aId = Cores.uid(theMessage.getId());

				if (theSrc == null) {
					return SingletonDataStream.of(PacketUtils.packet(aId, theMessage.getMessageType().value(), theMessage.getDatatype().value(), aContext));
				}
				else {
					try {
						// RDFDataStream writes the statements into packets made by the factory.
						// Each packet carries the same id, message type, datatype and context,
						// which lets decode group them by id.
						return RDFDataStream.create(theSrc, new DefaultBigPacketFactory(aId, theMessage.getMessageType().value(), theMessage.getDatatype().value(), aContext));
					}
					catch (Exception e) {
						// If creating the stream fails, the source is closed here, because no data
						// stream exists to consume it.
						StatementSources.closeQuietly(theSrc);
						throw new EncodingException("There was an error while serializing the constraints", e);
					}
				}
			}

			// Handled the same way as 301: the StatementSource payload is sent as one empty packet
			// when null, or else as an RDF stream.
			case 302:
			case 303: {
				final StatementSource theSrc = (StatementSource) theMessage.getObject();
				final Core.UID aId = Cores.uid(theMessage.getId());

				if (theSrc == null) {
					return SingletonDataStream.of(PacketUtils.packet(aId, theMessage.getMessageType().value(), theMessage.getDatatype().value(), aContext));
				}
				else {
					try {
						return RDFDataStream.create(theSrc, new DefaultBigPacketFactory(aId, theMessage.getMessageType().value(), theMessage.getDatatype().value(), aContext));
					}
					catch (Exception e) {
						StatementSources.closeQuietly(theSrc);
						throw new EncodingException("There was an error while serializing the constraints", e);
					}
				}
			}

			case 300: {
				// A bare packet with no payload. Message type and datatype are both set to 300,
				// and decode maps that to ICVPacketType.Clear.
				return SingletonDataStream.of(PacketUtils.packet(Cores.uid(theMessage.getId()), 300, 300, aContext));
			}

			case 304: {
				// The ICVRequest payload is converted by toSNARL. Both type fields are written as
				// the case value, so decode finds 304 in the message type it switches on.
				return SingletonDataStream.of(PacketUtils.packet(Cores.uid(theMessage.getId()), 304, 304, aContext, toSNARL((ICVRequest)theMessage.getObject())));
			}

			case 305: {
				return SingletonDataStream.of(PacketUtils.packet(Cores.uid(theMessage.getId()), 305, 305, aContext, toSNARL((ICVRequest)theMessage.getObject())));
			}

			case 306: {
				// encodeViolations drains the whole violation iteration here, so all violations
				// travel in this single packet rather than as a stream.
				return SingletonDataStream.of(PacketUtils.packet(Cores.uid(theMessage.getId()), 306, 306, aContext,
				                                                 encodeViolations((Iteration<ConstraintViolation<BindingSet>, DrasatorException>)theMessage.getObject())));
			}


			case 307: {
				return SingletonDataStream.of(PacketUtils.packet(Cores.uid(theMessage.getId()), 307, 307, aContext, toSNARL((ICVRequest)theMessage.getObject())));
			}

			default: {
				// Any datatype that matches none of the cases above fails here.
				throw new EncodingException("Cannot transform, unsupported ICV packet type: " + theMessage.getDatatype());
			}
		}
	}

	/**
	 * Convert the {@link ICVRequest} into {@link com.selrobex.drasator.protocols.snarl.icv.ICVSNARL.ICVRequest}
	 */
	private ICVSNARL.ICVRequest toSNARL(ICVRequest theRequest) {
		// Graph names are copied as given, and the Sesame constraints graph is converted to its
		// SNARL form. fromSNARL does the reverse conversion.
		return ICVSNARL.ICVRequest.newBuilder()
		                          .addAllGraphs(theRequest.getGraphs())
		                          .setConstraints(Converters.ToSNARL.toGraph(theRequest.getConstraints()))
		                          .build();
	}

	/**
	 * Convert a {@link com.selrobex.drasator.protocols.snarl.icv.ICVSNARL.ICVRequest} into {@link ICVRequest}
	 */
	private ICVRequest fromSNARL(ICVSNARL.ICVRequest theICVRequest) {
		return new ICVRequest(theICVRequest.getGraphsList(), Converters.ToSesame.toGraph(theICVRequest.getConstraints()));
	}

	@Override
	public Message<SPECMessageContext, ?> decode(final Protocol.BigPacket thePacket, final MessageStreamGroupHandler theMessages) throws DecodingException {
		try {
			// The context is decoded before the switch, so a bad context fails every packet kind
			// and is reported as DecodingException by the catch blocks below.
			final SPECMessageContext aContext = SNARLConnectionContextCodec.decode(thePacket.getContext());

			switch(thePacket.getMessageType()) {
				case 300: {
					// Only the id is read from the packet. Message type and datatype are both
					// fixed to Clear.
					return Message.create(Cores.uuid(thePacket.getId()), ICVPacketType.Clear, ICVPacketType.Clear, aContext);
				}

				case 304: {
					// Both type values are looked up from the packet, and the payload is parsed as
					// an ICVSNARL.ICVRequest and converted back with fromSNARL.
					return Message.create(Cores.uuid(thePacket.getId()), ICVPacketType.valueOf(thePacket.getMessageType()), ICVPacketType.valueOf(thePacket.getType()), aContext, fromSNARL(PacketUtils.decode(thePacket, ICVSNARL.ICVRequest.PARSER)));
				}

				case 305: {
					return Message.create(Cores.uuid(thePacket.getId()), ICVPacketType.valueOf(thePacket.getMessageType()), ICVPacketType.valueOf(thePacket.getType()), aContext, fromSNARL(PacketUtils.decode(thePacket, ICVSNARL.ICVRequest.PARSER)));
				}

				case 306: {
					// Both types are fixed to ViolationsResult. The violations are turned into an
					// iteration that converts each entry only when it is reached.
					return Message.create(Cores.uuid(thePacket.getId()), ICVPacketType.ViolationsResult, ICVPacketType.ViolationsResult, aContext, decodeViolations(PacketUtils
						.decode(thePacket, ICVSNARL.Violations.PARSER)));
				}

				case 307: {
					return Message.create(Cores.uuid(thePacket.getId()), ICVPacketType.valueOf(thePacket.getMessageType()), ICVPacketType.valueOf(thePacket.getType()), aContext, fromSNARL(PacketUtils.decode(thePacket, ICVSNARL.ICVRequest.PARSER)));
				}

				case 301:
				case 302:
				case 303: {
					// The packet id names the stream, since every packet of one statement payload
					// carries the same id.
					final UUID aId = Cores.uuid(thePacket.getId());

					// either we are waiting to send the add/remove stream the end or we have pre-buffered that data
					if (theMessages.containsStream(aId)) {
						theMessages.sendToStream(aId, thePacket);
						// A null result means this packet produces no new Message; it has only
						// been added to a stream that is already open.
						return null;
					}
					else {
						// The stream is opened first because sendToStream below sends to the
						// stream registered under aId.
						final MessageStream aStream = theMessages.openStream(aId);

						// send the first one into the stream
						theMessages.sendToStream(aId, thePacket);

						// Statements are read from the stream as its packets arrive, and the
						// result is wrapped in a StatementSource built with a strict parser
						// configuration.
						final StreamingStatementIteration aIter = new StreamingStatementIteration(aStream);

						final Message aMessage = Message.create(aId,
						                                        ICVPacketType.valueOf(thePacket.getMessageType()),
						                                        ICVPacketType.valueOf(thePacket.getType()),
						                                        aContext,
						                                        StreamStatementSources.oneTime(ParserConfigs.strict("tag:drasator:api:")).create(aIter, null));
						return aMessage;
					}

				}

				default: {
					throw new DecodingException("Cannot transform, unsupported ICV packet type: " + thePacket.getType());
				}
			}
		}
		catch (IOException e) {
			// IO errors raised while parsing payloads are wrapped, so callers only ever see
			// DecodingException.
			throw new DecodingException(e);
		}
		catch (RuntimeException e) {
			// Runtime failures raised while decoding are wrapped too. Errors raised later, while a
			// decoded violation iteration is being consumed, happen outside this method and are
			// not caught here.
			throw new DecodingException(e);
		}
	}

	/**
	 * Encode violations as {@link com.selrobex.drasator.protocols.snarl.icv.ICVSNARL.Violations}
	 */
	private static ICVSNARL.Violations encodeViolations(final Iteration<ConstraintViolation<BindingSet>,DrasatorException> violations) throws EncodingException {
		try {
			final ICVSNARL.Violations.Builder aViolations = ICVSNARL.Violations.newBuilder();

			// The iteration is consumed to its end, and an empty iteration yields an empty
			// Violations message.
			while (violations.hasNext()) {
				final ConstraintViolation<BindingSet> aViolation = violations.next();

				// Each violation becomes one entry. Its single constraint is turned into a
				// statement source, collected into a graph and converted to SNARL, and all of its
				// bindings are listed in full and converted.
				aViolations.addViolationBuilder()
				           .setConstraint(Converters.ToSNARL.toGraph(StatementSources.toGraph(ICV.constraintsToSource(Collections.singleton(aViolation.getConstraint())))))
				           // TODO the constraint source needs to be fetched only once
				           .addAllBindings(Converters.ToSNARL.toBindingSets(Iterations.list(aViolation.getViolations())))
				           .build();
			}

			return aViolations.build();
		}
		catch (Exception e) {
			// Any failure, whether from the iteration or from a conversion, is reported as
			// EncodingException with the cause kept.
			throw new EncodingException("There was an error while encoding violations", e);
		}
	}

	/**
	 * Decode the {@link com.selrobex.drasator.protocols.snarl.icv.ICVSNARL.Violations} message and create an Iteration wrapping the backing stream
	 */
	private static Iteration<ConstraintViolation<BindingSet>,DrasatorException> decodeViolations(final ICVSNARL.Violations violations) throws
	                                                                                                                         DecodingException {
		// Guava's Iterators.transform is lazy, so each violation is converted only when the
		// returned iteration reaches it. Conversion errors therefore surface as RuntimeException
		// during iteration, not from decode.
		return Iterations.toIteration(Iterators.transform(violations.getViolationList().iterator(),
		                                                  new Function<ICVSNARL.Violation, ConstraintViolation<BindingSet>>() {
			                                                  public ConstraintViolation<BindingSet> apply(final ICVSNARL.Violation theViolation) {
				                                                  try {
					                                                  final Graph aConstraintGraph = Converters.ToSesame.toGraph(theViolation.getConstraint());
					                                                  // getOnlyElement requires the graph to hold exactly
					                                                  // one constraint, matching encodeViolations, which
					                                                  // writes one constraint per violation. Zero or
					                                                  // several constraints make it throw.
					                                                  final Constraint aConstraint = Iterables.getOnlyElement(ICV.constraintsFromGraph(aConstraintGraph));

					                                                  // The violation is reported against ContextSets.ALL.
					                                                  return new AbstractConstraintViolation<BindingSet>(ContextSets.ALL, aConstraint) {
						                                                  public Iteration<BindingSet, DrasatorException> getViolations() throws DrasatorException {
							                                                  // Each call converts the binding list again and
							                                                  // returns a new iteration over it.
							                                                  return Iterations.toIteration(Converters.ToSesame.toBindingSets(theViolation.getBindingsList()).iterator());
						                                                  }
					                                                  };
				                                                  } catch (DrasatorException e) {
					                                                  // Function.apply cannot throw checked exceptions, so
					                                                  // DrasatorException is wrapped in a
					                                                  // RuntimeException.
					                                                  throw new RuntimeException(e);
				                                                  }
			                                                  }
		                                                  }));
	}
}
