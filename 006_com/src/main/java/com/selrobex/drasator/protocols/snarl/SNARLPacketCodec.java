/*
 * Translates SNARL messages between the in-memory Message form and BARC BigPacket protobufs. The
 * connection context of every packet goes through SNARLConnectionContextCodec. The payload is
 * chosen by the message's datatype: primitive types are handled first, then a switch on the
 * numeric datatype identifier picks the protobuf to build or parse. Most messages become one
 * packet wrapped in a SingletonDataStream. A StatementSource payload is instead handed to
 * RDFDataStream with a DefaultBigPacketFactory that carries the id, message type, datatype and
 * context. Decoding switches on the same groups of identifiers, and the query-request helpers are
 * public and static, so they can be called without an instance.
 */
package com.selrobex.drasator.protocols.snarl;

import com.selrobex.barc.BigPacketPayloadDecoders;
import com.selrobex.barc.CompositeMessageTypeDecoder;
import com.selrobex.barc.Converters;
import com.selrobex.barc.MessageTypeDecoder;
import com.selrobex.barc.PacketDatatypeCodec;
import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.data.DataStream;
import com.selrobex.barc.data.RDFDataStream;
import com.selrobex.barc.data.SingletonDataStream;
import com.selrobex.barc.io.DefaultBigPacketFactory;
import com.selrobex.barc.message.MessageStreamGroupHandler;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.barc.rdf.rio.ProtobufStatementSource;
import com.selrobex.common.openrdf.query.Datasets;
import com.selrobex.common.openrdf.query.ImmutableDataset;
import com.selrobex.common.protobuf.core.Core;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.Datatype;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.common.protocols.rpc.RDFTypes;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.common.rdf.impl.RDFFileReference;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.common.rdf.rio.RDFCompressedFormat;
import com.selrobex.drasator.api.Exporter;
import com.selrobex.drasator.protocols.ExportCall;
import com.selrobex.drasator.protocols.QueryRequest;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.SPECMessageTypes;
import com.google.common.base.Functions;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.protobuf.MessageLite;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.openrdf.model.Resource;
import org.openrdf.query.Dataset;
import org.openrdf.rio.RDFFormat;

/**
 * <p>The codec to use for SNARL datatypes.</p>
 */
@Singleton
public final class SNARLPacketCodec implements PacketDatatypeCodec<SPECMessageContext>, SPECMessageTypes.Consts {

	/**
	 * Turns the packet's message type number into a message type during decode. It is the only
	 * state, so the singleton instance can be shared.
	 */
	private final MessageTypeDecoder mMessageTypeDecoder;

	@Inject
	public SNARLPacketCodec(CompositeMessageTypeDecoder theMessageTypeDecoder) {
        mMessageTypeDecoder = theMessageTypeDecoder;
    }

    /**
     * Decoding is claimed when the numeric packet type falls in SPECMessageTypes.VALUES_RANGE.
     * Encoding is claimed by datatype membership, so the two checks consult different tables.
     */
    @Override
    public boolean canDecode(Protocol.BigPacket thePacket) {
        return SPECMessageTypes.VALUES_RANGE.contains(thePacket.getType());
    }

    @Override
    public boolean canEncode(Message thePacket) {
        return SPECMessageTypes.contains(thePacket.getDatatype());
    }

    @Override
    public DataStream encode(Message<SPECMessageContext, ?> thePacket) throws EncodingException {
        // The context is converted once and reused for whichever packet or stream is built below.
        Protocol.ConnectionContext aContext = SNARLConnectionContextCodec.encode(thePacket.getContext());

        // Primitive datatypes are handled before the switch, so their identifiers never reach it.
        // encodePrimitive builds their payload.
        if (PrimitiveTypes.contains(thePacket.getDatatype())) {
            return SingletonDataStream.of(PacketUtils.packet(Cores.uid(thePacket.getId()), thePacket.getMessageType().value(),
                                                             thePacket.getDatatype().value(), aContext,
                                                             encodePrimitive((PrimitiveTypes) thePacket.getDatatype(), thePacket.getObject())));
        }

        DataStream aStream;
        // Each case groups datatype identifiers that share a payload shape. An identifier that is
        // not listed falls to default and raises EncodingException.
        switch (thePacket.getDatatype().value()) {
            case 100:
            case 102:
            case 103:
            case 104:
            case 106:
            case 109:
                // no payload
                aStream = SingletonDataStream.of(PacketUtils.packet(Cores.uid(thePacket.getId()), thePacket.getMessageType().value(),
                                                                    thePacket.getDatatype().value(), aContext));
                break;

            // Both identifiers carry a QueryRequest object, which is encoded into the BARC query
            // protobuf.
            case 101:
            case 111:
                aStream = SingletonDataStream.of(PacketUtils.packet(Cores.uid(thePacket.getId()), thePacket.getMessageType().value(),
                                                                    thePacket.getDatatype().value(), aContext,
                                                                    encodeQueryRequest((QueryRequest) thePacket.getObject())));
                break;

            // A null Long gives a null payload from toLongMessage. Decode reads an empty payload
            // back as a null value.
            case 105:
                aStream = SingletonDataStream.of(PacketUtils.packet(Cores.uid(thePacket.getId()), thePacket.getMessageType().value(),
                                                                    thePacket.getDatatype().value(), aContext,
                                                                    toLongMessage((Long)thePacket.getObject())));
                break;

            case 107:
            case 108:
                // The object's runtime type picks the payload: a Boolean becomes a BoolMessage,
                // and a file reference is sent as its reference protobuf. Anything else is treated
                // as a StatementSource.
                if (thePacket.getObject() instanceof Boolean) {
                    aStream = SingletonDataStream.of(PacketUtils.packet(Cores.uid(thePacket.getId()), thePacket.getMessageType().value(),
                                                                        thePacket.getDatatype().value(), aContext,
                                                                        Protocol.BoolMessage.newBuilder()
                                                                        .setValue((Boolean) thePacket.getObject()).build()));
                }
                else  if (thePacket.getObject() instanceof RDFFileReference) {
                    aStream = SingletonDataStream.of(PacketUtils.packet(Cores.uid(thePacket.getId()), thePacket.getMessageType().value(),
                                                                        thePacket.getDatatype().value(), aContext,
                                                                        Converters.ToSNARL.toFileReference((RDFFileReference) thePacket.getObject())));
                }
                else {
                    // An object that is none of the above must be a StatementSource, otherwise
                    // this cast throws ClassCastException.
                    StatementSource theSrc = (StatementSource) thePacket.getObject();

                    Core.UID aId = Cores.uid(thePacket.getId());
                    try {
                        // The factory is given the id, message type, datatype and context, so
                        // every packet RDFDataStream builds from the source carries them.
                        aStream = RDFDataStream.create(theSrc, new DefaultBigPacketFactory(aId, thePacket.getMessageType().value(),
                                                                                           thePacket.getDatatype().value(), aContext));
                    }
                    catch (IOException e) {
                        // Creating the stream failed, so the source is closed here so it is not
                        // left open. The IOException is kept as the cause.
                        StatementSources.closeQuietly(theSrc);

                        throw new EncodingException("There was an error encoding the RDF", e);
                    }
                }

                break;

            // A Resource is converted with Converters.ToSNARL, and decode uses Converters.ToSesame
            // for the reverse step.
            case 110:
                aStream = SingletonDataStream.of(PacketUtils.packet(Cores.uid(thePacket.getId()), thePacket.getMessageType().value(),
                                                                    thePacket.getDatatype().value(), aContext,
                                                                    Converters.ToSNARL.toResource((Resource) thePacket.getObject())));
                break;

            // An export call carries its options in the SNARL.Export protobuf built by
            // encodeExport.
            case 112:
                aStream = SingletonDataStream.of(PacketUtils.packet(Cores.uid(thePacket.getId()), thePacket.getMessageType().value(),
                                                                    thePacket.getDatatype().value(), aContext,
                                                                    encodeExport((ExportCall) thePacket.getObject())));
                break;

            default:
                throw new EncodingException(String.format("Cannot encode payload with datatype identifier %s, unsupported format in SNARL.", thePacket.getDatatype()));
        }

        return aStream;
    }

    /**
     * Maps each primitive datatype to its protobuf wrapper. None gives a null payload. The object
     * must already be the matching boxed type, or the cast throws.
     */
    private MessageLite encodePrimitive(PrimitiveTypes theDatatype, Object theObject) {
        switch (theDatatype) {
            case Boolean:
                return Protocol.BoolMessage.newBuilder().setValue(((Boolean) theObject).booleanValue()).build();
            case Double:
                return Protocol.DoubleMessage.newBuilder().setValue(((Double) theObject).doubleValue()).build();
            case Float:
                return Protocol.FloatMessage.newBuilder().setValue(((Float) theObject).floatValue()).build();
            case Integer:
                return Protocol.IntegerMessage.newBuilder().setValue(((Integer) theObject).intValue()).build();
            case Long:
                return toLongMessage((Long) theObject);
            case String:
                return Protocol.StringMessage.newBuilder().setValue((String) theObject).build();
            case ListStrings:
                // Unchecked cast: the object is assumed to be a collection of strings.
                return Cores.toStringList((Collection<String>)theObject);
            case None:
                return null;
            default:
                // Reached only for a PrimitiveTypes constant that is not listed above.
                throw new IllegalArgumentException();
        }
    }

    /**
     * Query, base URI, bindings, limit and offset are copied every time, but the dataset is added
     * only when hasDataset is true. On the receiving side decodeQueryRequest still produces a
     * dataset.
     */
    public static BARC.QueryRequest encodeQueryRequest(QueryRequest theQueryRequest) {
        BARC.QueryRequest.Builder aBuilder = BARC.QueryRequest.newBuilder()
                .setQuery(theQueryRequest.getQuery())
                .setBaseURI(theQueryRequest.getBaseURI())
                .setBindings(Converters.ToSNARL.toBindingSet(theQueryRequest.getBindings()))
                .setLimit(theQueryRequest.getLimit())
                .setOffset(theQueryRequest.getOffset());

        if (theQueryRequest.hasDataset()) {
            Dataset aDataset = theQueryRequest.getDataset();
            aBuilder.setDataset(encodeDataset(aDataset));
        }

        return aBuilder.build();
    }

	/**
	 * Graph resources are written with toString. The default insert graph, when set, becomes the
	 * single entry of insertGraphs, and decodeDataset reads it back by taking the first entry.
	 */
	private static BARC.Dataset encodeDataset(Dataset theDataset) {
        BARC.Dataset.Builder aBuilder = BARC.Dataset.newBuilder()
                                                    .addAllDefaultGraphs(Iterables.transform(theDataset.getDefaultGraphs(), Functions.toStringFunction()))
                                                    .addAllNamedGraphs(Iterables.transform(theDataset.getNamedGraphs(), Functions.toStringFunction()))
                                                    .addAllRemoveGraphs(Iterables.transform(theDataset.getDefaultRemoveGraphs(), Functions.toStringFunction()));
        if (theDataset.getDefaultInsertGraph() != null) {
            aBuilder.addInsertGraphs(theDataset.getDefaultInsertGraph().stringValue());
        }

        return aBuilder.build();
    }

	private SNARL.Export encodeExport(ExportCall theExportCall) {
        return SNARL.Export.newBuilder()
                           .setContexts(Cores.toStringList(Collections2.transform(theExportCall.getContexts(), Functions.toStringFunction())))
                           .setFormat(theExportCall.getFormat().getName())
                           .setServer(theExportCall.isServerSide())
                           .setObfuscate(theExportCall.isObfuscate())
                           .setObfConfig(!theExportCall.isObfuscate() ? "" : (theExportCall.getObfConfig() == Exporter.DEFAULT_OBFUSCATION ? "DEFAULT"
                                                                                                       : theExportCall.getObfConfig().toString()))
                           .build();
	}

    private ExportCall decodeExport(SNARL.Export theExport) {
        boolean aObfuscate = theExport.hasObfuscate() && theExport.getObfuscate();
        return new ExportCall(Collections2.transform(theExport.getContexts().getStringsList(), Values.TO_URI),
                              RDFCompressedFormat.valueOf(theExport.getFormat()),
                              theExport.hasServer() && theExport.getServer(),
                              aObfuscate,
                              !aObfuscate || theExport.getObfConfig() == null ? null : ("DEFAULT".equals(theExport.getObfConfig()) ? null : new File(theExport.getObfConfig())));
    }

	@Override
	public Message<SPECMessageContext, ?> decode(Protocol.BigPacket thePacket, MessageStreamGroupHandler theGroup) throws DecodingException {
		Message<SPECMessageContext, ?> aMessage = null;

        // Every IOException from payload parsing or statement-source creation below is rewrapped
        // as DecodingException at the end.
        try {
            SPECMessageContext aContext = SNARLConnectionContextCodec.decode(thePacket.getContext());

            // Primitive packets skip the switch, and BigPacketPayloadDecoders turns their payload
            // into an object.
            if (PrimitiveTypes.VALUE_RANGE.contains(thePacket.getType())) {
                aMessage = Message.create(Cores.uuid(thePacket.getId()), mMessageTypeDecoder.decode(thePacket.getMessageType()), getType(thePacket),
                                          aContext, BigPacketPayloadDecoders.toObject(thePacket));

                return aMessage;
            }

            switch (thePacket.getType()) {
                case 100:
                case 102:
                case 103:
                case 104:
                case 106:
                case 109:
                    // No payload is read for these identifiers, so the message holds only its id,
                    // types and context.
                    aMessage = Message.create(Cores.uuid(thePacket.getId()), mMessageTypeDecoder.decode(thePacket.getMessageType()),
                                              getType(thePacket), aContext);
                    break;

                case 101:
                case 111:
                    aMessage = Message.create(Cores.uuid(thePacket.getId()), mMessageTypeDecoder.decode(thePacket.getMessageType()),
                                              getType(thePacket), aContext,
                                              decodeQueryRequest(PacketUtils.decode(thePacket, BARC.QueryRequest.PARSER)));
                    break;

                // An empty payload is decoded as a null value instead of being parsed, which
                // matches encode's null payload for a null Long.
                case 105:
                    Protocol.LongMessage aMsg = thePacket.getPayload().isEmpty()
                                                ? null
                                                : PacketUtils.decode(thePacket, Protocol.LongMessage.PARSER);
                    aMessage = Message.create(Cores.uuid(thePacket.getId()), mMessageTypeDecoder.decode(thePacket.getMessageType()),
                                              getType(thePacket),
                                              aContext, aMsg == null ? null : Long.valueOf(aMsg.getValue()));
                    break;

                // Both identifiers decode to a StatementSource through changeToSource.
                case 107:
                case 108:
                    aMessage = Message.create(Cores.uuid(thePacket.getId()), mMessageTypeDecoder.decode(thePacket.getMessageType()),
                                              getType(thePacket), aContext, changeToSource(thePacket));
                    break;

                case 110:
                    aMessage = Message.create(Cores.uuid(thePacket.getId()), mMessageTypeDecoder.decode(thePacket.getMessageType()), getType(thePacket),
                                              aContext, Converters.ToSesame.toResource(PacketUtils.decode(thePacket, BARC.Resource.PARSER)));
                    break;

                case 112:
                    // The message type is fixed to SPECMessageTypes.Export instead of being read
                    // from the packet's message type field.
                    aMessage = Message.create(Cores.uuid(thePacket.getId()), SPECMessageTypes.Export, getType(thePacket), aContext, decodeExport(PacketUtils.decode(thePacket, SNARL.Export.PARSER)));
                    break;

                default:
                    throw DecodingException.unknownDatatype(thePacket.getType());
            }

            return aMessage;
        }
        catch (IOException e) {
            throw new DecodingException(e);
        }
    }

    /**
     * A dataset is always set. If the request had none, the unset protobuf field reads as a
     * default message with empty lists, and decodeDataset receives that.
     */
    public static QueryRequest decodeQueryRequest(BARC.QueryRequest theRequest) {
        return QueryRequest.newBuilder()
                           .query(theRequest.getQuery())
                           .base(theRequest.getBaseURI())
                           .bindings(Converters.ToSesame.toBindingSet(theRequest.getBindings()))
                           .limit(theRequest.getLimit())
                           .offset(theRequest.getOffset())
                           .dataset(decodeDataset(theRequest.getDataset()))
                           .build();
    }

    private static Dataset decodeDataset(BARC.Dataset theDataset) {
        ImmutableDataset.ImmutableDatasetBuilder aBuilder = ImmutableDataset.builder();
        // Only the first insert graph is kept, or null if the list is empty.
        aBuilder.defaultGraphs(Iterables.transform(theDataset.getDefaultGraphsList(), Values.TO_URI))
                .namedGraphs(Iterables.transform(theDataset.getNamedGraphsList(), Values.TO_URI))
                .removeGraphs(Iterables.transform(theDataset.getRemoveGraphsList(), Values.TO_URI))
                .insertGraph(Iterables.getFirst(Iterables.transform(theDataset.getInsertGraphsList(), Values.TO_URI), null));

        ImmutableDataset aDataset = aBuilder.build();
        // When Datasets.isEmpty reports no graphs, the shared Datasets.NO_DATASET constant is
        // returned in place of the built dataset.
        return Datasets.isEmpty(aDataset) ? Datasets.NO_DATASET : aDataset;
    }

    /**
     * Ranges are tested in the order primitive, RDF, then SPEC, so a number resolves to the first
     * table whose range holds it. Any other number goes to SPECMessageTypes.valueOf.
     */
    public static Datatype getType(Protocol.BigPacket thePacket) {
        if (PrimitiveTypes.VALUE_RANGE.contains(thePacket.getType())) {
            return PrimitiveTypes.valueOf(thePacket.getType());
        }

        if (RDFTypes.VALUE_RANGE.contains(thePacket.getType())) {
            return RDFTypes.valueOf(thePacket.getType());
        }

        return SPECMessageTypes.valueOf(thePacket.getType());
    }

    /**
     * A packet whose datatype resolves to RDFTypes.FileReference names a file. Its MIME type picks
     * the RDFFormat, an optional compression name wraps that in RDFCompressedFormat, and the
     * source reads the named file into the given context. Any other packet has its statements
     * parsed from the payload bytes by ProtobufStatementSource.
     */
    private StatementSource changeToSource(Protocol.BigPacket theChange) throws IOException {
        if (getType(theChange) == RDFTypes.FileReference) {
            BARC.RDFFileReference aRef = PacketUtils.decode(theChange, BARC.RDFFileReference.PARSER);
            RDFFormat aFormat = RDFFormat.forMIMEType(aRef.getFormat());
            if (aRef.hasCompression()) {
                aFormat = new RDFCompressedFormat(aFormat, RDFCompressedFormat.Compression.valueOf(aRef.getCompression()));
            }

            return StreamStatementSources.reusable().create(aFormat, new File(aRef.getName()), Converters.ToSesame.toResource(aRef.getContext()));
        }
        else {
            return new ProtobufStatementSource(theChange.getPayload());
        }
    }

    /**
     * A null Long yields no message instead of a LongMessage.
     */
    private Protocol.LongMessage toLongMessage(Long theLong) {
        if (theLong != null)
            return Protocol.LongMessage.newBuilder().setValue(theLong).build();
        else
            return null;
    }
}
