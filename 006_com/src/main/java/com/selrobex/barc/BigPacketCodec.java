/*
 * Encodes a Message as a DataStream of packets. A carried exception becomes one error packet, a
 * primitive value becomes one packet with its protobuf payload, and a Binary InputStream becomes a
 * stream of chunk packets. Decoding reverses this: the payload is read by
 * BigPacketPayloadDecoders.toObject, and the context and message type go through the injected
 * decoders. Exceptions and error messages are mapped by the first ThrowableCodec, in the set's
 * iteration order, that accepts them.
 */
package com.selrobex.barc;

import com.selrobex.barc.data.BinaryDataStream;
import com.selrobex.barc.data.DataStream;
import com.selrobex.barc.data.SingletonDataStream;
import com.selrobex.barc.io.DefaultBigPacketFactory;
import com.selrobex.barc.message.MessageStreamGroupHandler;
import com.selrobex.common.protobuf.core.Core;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageContext;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;

/**
 * Encodes and decodes the messages whose payload is a {@link PrimitiveTypes primitive value} (numbers, strings,
 * lists of strings, files, bytes, none), and the error messages that carry an exception.
 */
public final class BigPacketCodec implements PacketDatatypeCodec<MessageContext> {

    private final BarcContextDecoder<MessageContext> mContextDecoder;

    private final BarcContextEncoder<MessageContext> mContextEncoder;

    private final MessageTypeDecoder mMessageTypeDecoder;

    private final Set<ThrowableCodec> mThrowableCodecs;

    @Inject
    @SuppressWarnings("unchecked")
    public BigPacketCodec(final BarcContextDecoder theContextDecoder,
                          final BarcContextEncoder theContextEncoder,
                          final CompositeMessageTypeDecoder theMessageTypeDecoder,
                          final Set<ThrowableCodec> theThrowableCodecs) {
        mContextDecoder = theContextDecoder;
        mContextEncoder = theContextEncoder;
        mMessageTypeDecoder = theMessageTypeDecoder;
        // The copy fixes the codec order that encodeError and decodeError walk; later changes to
        // the caller's set do not reach it.
        mThrowableCodecs = ImmutableSet.copyOf(theThrowableCodecs);
    }

    @Override
    public boolean canEncode(final Message<MessageContext, ?> theMessage) {
        // A message carrying an exception is accepted whatever its datatype, because encode checks
        // for the exception before it looks at the datatype.
        return theMessage.hasException() || PrimitiveTypes.contains(theMessage.getDatatype());
    }

    @Override
    public boolean canDecode(final Protocol.BigPacket thePacket) {
        // Acceptance depends only on the packet's type falling in the primitive value range; the
        // payload is not inspected here.
        return PrimitiveTypes.VALUE_RANGE.contains(thePacket.getType());
    }

    @Override
    @SuppressWarnings("unchecked")
    public DataStream encode(final Message<MessageContext, ?> theMessage) throws EncodingException {
        // The id is converted once and shared by every packet this message produces, including the
        // chunks of a binary stream.
        final Core.UID aId = Cores.uid(theMessage.getId());

        if (theMessage.hasException()) {
            // The exception takes precedence over any object: the error packet is written without
            // a context or message type.
            return SingletonDataStream.of(PacketUtils.error(aId, encodeError(theMessage.getException())));
        }

        // An absent context stays null rather than being encoded.
        final Protocol.ConnectionContext aContext = theMessage.getContext() == null ? null : mContextEncoder.encode(theMessage.getContext());
        final int aMessageType = theMessage.getMessageType().value();
        final int aType = theMessage.getDatatype().value();
        final Object aObject = theMessage.getObject();

        final MessageLite aPayload;
        // Each cast assumes the object matches the declared datatype; a mismatch, such as a String
        // declared as Long, throws ClassCastException rather than EncodingException.
        switch (PrimitiveTypes.valueOf(aType)) {
            case Long:
                aPayload = Protocol.LongMessage.newBuilder().setValue((Long) aObject).build();
                break;
            case Integer:
                aPayload = Protocol.IntegerMessage.newBuilder().setValue((Integer) aObject).build();
                break;
            case Short:
                // Short and Byte are widened into an IntegerMessage; the decoding side narrows
                // them back with a cast.
                aPayload = Protocol.IntegerMessage.newBuilder().setValue((Short) aObject).build();
                break;
            case Byte:
                aPayload = Protocol.IntegerMessage.newBuilder().setValue((Byte) aObject).build();
                break;
            case String:
                aPayload = Protocol.StringMessage.newBuilder().setValue((String) aObject).build();
                break;
            case Boolean:
                aPayload = Protocol.BoolMessage.newBuilder().setValue((Boolean) aObject).build();
                break;
            case Float:
                aPayload = Protocol.FloatMessage.newBuilder().setValue((Float) aObject).build();
                break;
            case Double:
                aPayload = Protocol.DoubleMessage.newBuilder().setValue((Double) aObject).build();
                break;
            case UUID:
                aPayload = Cores.uid((UUID) aObject);
                break;
            case ListStrings:
                aPayload = Cores.toStringList((Collection<String>) aObject);
                break;
            case File:
                // Only the file's path is sent, not its contents; the receiver gets a File for the
                // same path.
                aPayload = Protocol.StringMessage.newBuilder().setValue(((File) aObject).getPath()).build();
                break;
            case Binary:
                if (aObject instanceof InputStream) {
                    // a stream is sent in chunks, as it is read
                    return BinaryDataStream.of((InputStream) aObject, new DefaultBigPacketFactory(aId, aMessageType, aType, aContext));
                }
                // ByteString.copyFrom copies the whole array, so a byte array is sent in one
                // packet, unlike an InputStream.
                aPayload = Protocol.BinaryMessage.newBuilder().setBytes(ByteString.copyFrom((byte[]) aObject)).build();
                break;
            case None:
                // None carries the shared NO_DATA payload; the decoding side returns null for None
                // without reading it.
                aPayload = ProtocolConstants.NO_DATA;
                break;
            case ErrorType:
                aPayload = encodeError((Throwable) aObject);
                break;
            default:
                throw new EncodingException("Unsupported primitive type: " + theMessage.getDatatype());
        }

        return SingletonDataStream.of(PacketUtils.packet(aId, aMessageType, aType, aContext, true, aPayload));
    }

    private Protocol.ErrorMessage encodeError(final Throwable theThrowable) throws EncodingException {
        // The first codec that accepts the throwable encodes it; any later codec that would also
        // accept it is never asked.
        for (ThrowableCodec aCodec : mThrowableCodecs) {
            if (aCodec.canTransform(theThrowable)) {
                return aCodec.encode(theThrowable);
            }
        }

        // no codec knows the exception: its message is sent with no code any codec would map back
        return Protocol.ErrorMessage.newBuilder()
                                    .setError(-1)
                                    .setMessage(theThrowable.getMessage() == null ? theThrowable.toString() : theThrowable.getMessage())
                                    .build();
    }

    @Override
    public Message<MessageContext, ?> decode(final Protocol.BigPacket thePacket, final MessageStreamGroupHandler theGroup) throws DecodingException {
        final UUID aId = Cores.uuid(thePacket.getId());

        // For an error packet only the id and payload are read; no context or message type is
        // decoded.
        if (thePacket.getType() == PrimitiveTypes.ErrorType.value()) {
            final Protocol.ErrorMessage aError = (Protocol.ErrorMessage) BigPacketPayloadDecoders.toObject(thePacket);
            return Message.create(aId, decodeError(aError));
        }

        // The context is decoded only when the packet has one, so a message encoded with a null
        // context decodes back to a null context.
        final MessageContext aContext = thePacket.hasContext() ? mContextDecoder.decode(thePacket.getContext()) : null;

        // The datatype comes straight from the packet type, while the message type goes through
        // the composite decoder, which throws if no bound decoder knows it.
        return Message.create(aId,
                              mMessageTypeDecoder.decode(thePacket.getMessageType()),
                              PrimitiveTypes.valueOf(thePacket.getType()),
                              aContext,
                              BigPacketPayloadDecoders.toObject(thePacket));
    }

    private Throwable decodeError(final Protocol.ErrorMessage theError) throws DecodingException {
        for (ThrowableCodec aCodec : mThrowableCodecs) {
            // Codecs are matched on the numeric error code alone. The -1 code written for unknown
            // exceptions lands in the fallback below unless some codec accepts -1.
            if (aCodec.canTransform(theError.getError())) {
                return aCodec.decode(theError);
            }
        }
        // The fallback keeps only the text: a NullPointerException with no message arrives as a
        // BarcException whose message is "java.lang.NullPointerException".
        return new BarcException(theError.getMessage());
    }
}
