/*
 * Converts between RPC Message objects and BigPacket protobuf packets for the RDF datatypes in
 * RDFTypes. encode first encodes the message's context, then turns the payload object into a
 * DataStream: either one packet or a packet stream for statements, graph or tuple results and
 * binary data. decode maps each incoming packet type to a Message and relies on the
 * MessageStreamGroupHandler, which persists across calls. The first packet of a multi-packet id
 * opens a stream that backs the returned result, and later packets with that id are forwarded into
 * it. Dictionary packets are held in the group when no stream is open for their id, until the
 * compressed graph that needs them is decoded.
 */
package com.selrobex.barc;

import com.selrobex.barc.data.BinaryDataStream;
import com.selrobex.barc.data.DataStream;
import com.selrobex.barc.data.RDFDataStream;
import com.selrobex.barc.data.SingletonDataStream;
import com.selrobex.barc.data.TupleQueryResultDataStream;
import com.selrobex.barc.io.DefaultBigPacketFactory;
import com.selrobex.barc.message.MessageInputStream;
import com.selrobex.barc.message.MessageStream;
import com.selrobex.barc.message.MessageStreamGroupHandler;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.barc.rdf.StreamingStatementIteration;
import com.selrobex.barc.rdf.query.StreamingBindingSetIteration;
import com.selrobex.barc.rdf.rio.ProtobufRDFFormat;
import com.selrobex.barc.rdf.rio.ProtobufStatementSource;
import com.selrobex.common.base.Option;
import com.selrobex.common.openrdf.query.BooleanQueryResult;
import com.selrobex.common.openrdf.query.BooleanQueryResultImpl;
import com.selrobex.common.openrdf.util.AdunaIterations;
import com.selrobex.common.protobuf.core.Core;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageContext;
import com.selrobex.common.protocols.rpc.RDFTypes;
import com.selrobex.common.protocols.rpc.RPCConsts;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.common.rdf.impl.RDFFileReference;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.common.rdf.query.IterationAsGraphQueryResult;
import com.selrobex.common.rdf.query.IterationAsTupleQueryResult;
import com.selrobex.common.rdf.rio.RDFCompressedFormat;
import com.selrobex.common.rdf.rio.parser.ParserConfigs;
import com.google.common.collect.Maps;
import com.google.common.io.InputSupplier;
import com.google.inject.Inject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.rio.RDFFormat;

public final class BarcPacketCodec implements PacketDatatypeCodec, RDFTypes.Consts {
    private final ExecutorService mExecutorService;
    private final BarcContextDecoder<MessageContext> mContextDecoder;
    private final BarcContextEncoder<MessageContext> mContextEncoder;
    private final MessageTypeDecoder mMessageTypeDecoder;

    /**
     * Context option naming the RDF format of raw binary (type 67) data on decode; it is created
     * without a default.
     */
    public static final Option<RDFFormat> FORMAT = Option.create("FORMAT");

    /**
     * Compression layered over FORMAT for type 67 data; the option's default is NO_COMPRESSION.
     */
    public static final Option<RDFCompressedFormat.Compression> COMPRESSION = Option.create("COMPRESSION", RDFCompressedFormat.NO_COMPRESSION);

    /**
     * Named graph handed to the statement-source creator along with parsed type 67 data.
     */
    public static final Option<Resource> CONTEXT = Option.create("CONTEXT");

    /**
     * The raw BarcContextDecoder and BarcContextEncoder parameters are assigned unchecked to the
     * MessageContext-typed fields.
     */
    @Inject
    public BarcPacketCodec(final ExecutorService theExecutorService,
                           final BarcContextDecoder theContextDecoder,
                           final BarcContextEncoder theContextEncoder,
                           final CompositeMessageTypeDecoder theMessageTypeDecoder) {

        mExecutorService = theExecutorService;
        mContextEncoder = theContextEncoder;
        mContextDecoder = theContextDecoder;
        mMessageTypeDecoder = theMessageTypeDecoder;

    }

    @Override
    public boolean canDecode(final Protocol.BigPacket thePacket) {
        // Selects by the packet's integer type, while canEncode below checks the message's
        // datatype object.
        return RDFTypes.VALUE_RANGE.contains(thePacket.getType());
    }

    @Override
    public boolean canEncode(final Message thePacket) {
        return RDFTypes.contains(thePacket.getDatatype());
    }

    @Override
    @SuppressWarnings("unchecked")
    public DataStream encode(final Message thePacket) throws EncodingException {
        try {
            // The context is encoded once and reused for every packet built in the cases below.
            final Protocol.ConnectionContext aContext = mContextEncoder.encode(thePacket.getContext());

            // Each case casts getObject() to the type it expects, so an object that does not match
            // its datatype fails with ClassCastException.
            switch (thePacket.getDatatype().value()) {
                case 64: {
                    StatementSource aSource = (StatementSource) thePacket.getObject();
                    try {
                        // The streaming cases build packets through DefaultBigPacketFactory, which
                        // is given the id, message type, datatype and encoded context.
                        return RDFDataStream.create(aSource, new DefaultBigPacketFactory(Cores.uid(thePacket.getId()), thePacket.getMessageType().value(), 64, aContext));
                    }
                    catch (IOException e) {
                        // If the stream cannot be created, the source is closed here, because no
                        // caller receives it to close it.
                        StatementSources.closeQuietly(aSource);
                        throw new EncodingException(e);
                    }
                }
                case 67: {
                    StatementSource aSrc = (StatementSource) thePacket.getObject();
                    // The source must also implement InputSupplier. Its raw input stream is packed
                    // as binary, whereas case 64 hands the StatementSource itself to
                    // RDFDataStream.
                    return BinaryDataStream.of((InputStream) ((InputSupplier) aSrc).getInput(), new DefaultBigPacketFactory(Cores.uid(thePacket.getId()), thePacket.getMessageType().value(), thePacket.getDatatype().value(), aContext));
                }
                case 51: {
                    final GraphQueryResult aResult = (GraphQueryResult) thePacket.getObject();
                    try {
                        return RDFDataStream.create(aResult, new DefaultBigPacketFactory(Cores.uid(thePacket.getId()), thePacket.getMessageType().value(), 51, aContext));
                    }
                    catch (Exception e) {
                        // Any exception, not only IOException, closes the graph result before it
                        // is wrapped.
                        AdunaIterations.closeQuietly(aResult);
                        throw new EncodingException(e.getMessage(), e);
                    }
                }
                case 53:
                case 55: {

                    final TupleQueryResult aResult = (TupleQueryResult) thePacket.getObject();
                    try {
                        // Both tuple datatypes stream through TupleQueryResultDataStream. The
                        // factory receives 53 as both message type and datatype, and no context.
                        return TupleQueryResultDataStream.create(aResult, new DefaultBigPacketFactory(Cores.uid(thePacket.getId()), 53, 53, null));
                    }
                    catch (QueryEvaluationException e) {
                        AdunaIterations.closeQuietly(aResult);
                        // Rethrown after closing, so the outer catch wraps it in
                        // EncodingException.
                        throw e;
                    }
                }
                case 50: {
                    // Graph, resource and file-reference payloads each fit in one packet: the
                    // object is converted to its protobuf form and wrapped in a
                    // SingletonDataStream.
                    return SingletonDataStream.of(PacketUtils.packet(Cores.uid(thePacket.getId()), thePacket.getMessageType().value(), thePacket.getDatatype().value(), aContext, Converters.ToSNARL.toGraph((Graph) thePacket.getObject())));
                }
                case 65: {
                    return SingletonDataStream.of(PacketUtils.packet(Cores.uid(thePacket.getId()), thePacket.getMessageType().value(), thePacket.getDatatype().value(), aContext, Converters.ToSNARL.toResource((Resource) thePacket.getObject())));
                }
                case 66: {
                    return SingletonDataStream.of(PacketUtils.packet(Cores.uid(thePacket.getId()), thePacket.getMessageType().value(), thePacket.getDatatype().value(), aContext, Converters.ToSNARL.toFileReference((RDFFileReference) thePacket.getObject())));
                }
                case 54: {
                    BooleanQueryResult aResult = (BooleanQueryResult) thePacket.getObject();
                    try {
                        // Only the first boolean of the result is read, and the finally block
                        // closes the result whether or not building the packet succeeds.
                        return SingletonDataStream.of(PacketUtils.packet(Cores.uid(thePacket.getId()), thePacket.getMessageType().value(), thePacket.getDatatype().value(), aContext, BARC.AskResult.newBuilder().setResult(aResult.next().booleanValue()).build()));
                    }
                    finally {
                        AdunaIterations.closeQuietly(aResult);
                    }
                }
                default: {
                    // Reached for datatypes that canEncode accepts but no case handles, or when
                    // encode is called without checking canEncode first.
                    throw new EncodingException("Unsupported type: " + thePacket.getDatatype());
                }
            }
        }
        catch (QueryEvaluationException e) {
            throw new EncodingException(e);
        }
        catch (IOException e) {
            throw new EncodingException(e);
        }
    }

    /**
     * Builds a reusable statement-source creator on the shared executor, using the QNP protobuf
     * format. Its parser config takes the strict-parsing and blank-node-id flags from the context,
     * so both options must yield non-null Booleans or unboxing throws NullPointerException.
     */
    private StreamStatementSources.StatementSourceCreator getCreator(MessageContext theContext) {
        return StreamStatementSources.reusable(mExecutorService, ProtobufRDFFormat.QNP, ParserConfigs.getDefaultParserConfig("tag:drasator:api:", theContext.get(ParserConfigs.STRICT_PARSING).booleanValue(), theContext.get(ParserConfigs.PRESERVE_BNODE_IDS).booleanValue()));
    }

    @Override
    public Message decode(final Protocol.BigPacket thePacket, final MessageStreamGroupHandler theGroup) throws DecodingException {
        try {
            // The packet's connection context is decoded first, and every Message built below
            // carries it.
            final MessageContext aContext = mContextDecoder.decode(thePacket.getContext());

            UUID aId;

            // Dispatches on the packet's raw type. The resulting Message datatypes are: 50 Graph,
            // 51 and 60 GraphResult, 52 CompressedGraph, 54 AskResult, 55 SelectResult, 64
            // GraphStream, 65 Resource, 66 FileReference, 67 Binary. Types 53, 58 and 59 produce
            // no new message and return DATA_STREAMED.
            switch (thePacket.getType()) {
                case 51:
                case 60: {
                    aId = Cores.uuid(thePacket.getId());
                    // Only the first packet of an id creates a message. Later packets are
                    // forwarded to the open stream and leave through the break, so the method
                    // returns null for them instead of DATA_STREAMED.
                    if (theGroup.containsStream(aId)) {
                        theGroup.sendToStream(aId, thePacket);
                    }
                    else {
                        final MessageStream aStream = theGroup.openStream(aId);

                        // The stream is opened and the opening packet sent into it before the
                        // result is built, so the returned GraphQueryResult reads from the first
                        // packet onward.
                        theGroup.sendToStream(aId, thePacket);

                        // StreamingStatementIteration pulls statements from aStream when the
                        // result is iterated, and the result uses the default namespaces.
                        final GraphQueryResult aResult = new IterationAsGraphQueryResult(new StreamingStatementIteration(aStream), Namespaces.DEFAULT);

                        return Message.create(aId, mMessageTypeDecoder.decode(thePacket.getMessageType()), RDFTypes.GraphResult, aContext, aResult);
                    }
                    break;
                }
                case 50: {
                    return Message.create(Cores.uuid(thePacket.getId()), mMessageTypeDecoder.decode(thePacket.getMessageType()), RDFTypes.Graph, aContext, Converters.ToSesame.toGraph(PacketUtils.decode(thePacket, BARC.Graph.PARSER)));
                }
                case 64: {
                    aId = Cores.uuid(thePacket.getId());

                    // Follow-up packets for an open stream are forwarded and answered with
                    // DATA_STREAMED.
                    if (theGroup.containsStream(aId)) {
                        theGroup.sendToStream(aId, thePacket);

                        return RPCConsts.DATA_STREAMED;
                    }

                    // A first packet that is already stream-complete is parsed in place from its
                    // payload without opening a stream. For example, a graph stream sent as one
                    // packet never adds a stream to theGroup; otherwise the stream is wrapped by a
                    // creator from getCreator.
                    if (PacketUtils.isStreamComplete(thePacket)) {
                        return Message.create(aId, mMessageTypeDecoder.decode(thePacket.getMessageType()), RDFTypes.GraphStream, aContext, new ProtobufStatementSource(thePacket.getPayload()));
                    }
                    else {
                        MessageStream aStream = theGroup.openStream(aId);
                        theGroup.sendToStream(aId, thePacket);

                        return Message.create(aId, mMessageTypeDecoder.decode(thePacket.getMessageType()), RDFTypes.GraphStream, aContext, getCreator(aContext).create(new StreamingStatementIteration(aStream), null));
                    }
                }
                case 55: {
                    aId = Cores.uuid(thePacket.getId());

                    // Unlike types 51, 64 and 67, no containsStream check is made, so every 55
                    // packet opens a stream for its id.
                    final MessageStream aStream = theGroup.openStream(aId);

                    theGroup.sendToStream(aId, thePacket);

                    final TupleQueryResult aResult = new IterationAsTupleQueryResult(new StreamingBindingSetIteration(aStream));

                    return Message.create(aId, mMessageTypeDecoder.decode(thePacket.getMessageType()), RDFTypes.SelectResult, aContext, aResult);
                }
                case 54: {
                    return Message.create(Cores.uuid(thePacket.getId()), mMessageTypeDecoder.decode(thePacket.getMessageType()), RDFTypes.AskResult, aContext, new BooleanQueryResultImpl(PacketUtils.decode(thePacket, BARC.AskResult.PARSER).getResult()));
                }
                case 65: {
                    return Message.create(Cores.uuid(thePacket.getId()), mMessageTypeDecoder.decode(thePacket.getMessageType()), RDFTypes.Resource, aContext, Converters.ToSesame.toResource(PacketUtils.decode(thePacket, BARC.Resource.PARSER)));
                }
                case 66: {
                    BARC.RDFFileReference aRef = PacketUtils.decode(thePacket, BARC.RDFFileReference.PARSER);

                    // The file's MIME type selects the RDF format. When the reference names a
                    // compression, the format is wrapped in RDFCompressedFormat with that
                    // compression.
                    RDFFormat aFormat = RDFFormat.forMIMEType(aRef.getFormat());

                    if (aRef.hasCompression()) {
                        aFormat = new RDFCompressedFormat(aFormat, RDFCompressedFormat.Compression.valueOf(aRef.getCompression()));
                    }

                    // Returns a source built by createRef from the format, the file name and the
                    // converted context resource.
                    return Message.create(Cores.uuid(thePacket.getId()), mMessageTypeDecoder.decode(thePacket.getMessageType()), RDFTypes.FileReference, aContext, getCreator(aContext).createRef(aFormat, new File(aRef.getName()), Converters.ToSesame.toResource(aRef.getContext())));
                }
                case 67: {
                    aId = Cores.uuid(thePacket.getId());

                    if (theGroup.containsStream(aId)) {
                        theGroup.sendToStream(aId, thePacket);

                        return RPCConsts.DATA_STREAMED;
                    }

                    // Format, named graph and compression are read from the decoded context's
                    // options, not from the packet.
                    RDFFormat aFormat = aContext.get(FORMAT);
                    Resource aNamedGraph = aContext.get(CONTEXT);
                    RDFCompressedFormat.Compression aCompression = aContext.get(COMPRESSION);

                    // Any non-null compression, including NO_COMPRESSION, wraps the format.
                    if (aCompression != null) {
                        aFormat = new RDFCompressedFormat(aFormat, aCompression);
                    }

                    // A complete single packet is unwrapped as a BinaryMessage and parsed from an
                    // in-memory copy of its bytes. A multi-packet payload is parsed through a
                    // MessageInputStream over the group stream.
                    if (PacketUtils.isStreamComplete(thePacket)) {
                        return Message.create(aId, mMessageTypeDecoder.decode(thePacket.getMessageType()), RDFTypes.Binary, aContext, getCreator(aContext).create(aFormat, new ByteArrayInputStream(PacketUtils.decode(thePacket, Protocol.BinaryMessage.PARSER).getBytes().toByteArray()), aNamedGraph));
                    }
                    else {
                        MessageStream aStream = theGroup.openStream(aId);
                        theGroup.sendToStream(aId, thePacket);

                        return Message.create(aId, mMessageTypeDecoder.decode(thePacket.getMessageType()), RDFTypes.Binary, aContext, getCreator(aContext).create(aFormat, new MessageInputStream(aStream), aNamedGraph));
                    }
                }
                case 52: {
                    aId = Cores.uuid(thePacket.getId());

                    // need to find the dictionaries...
                    Collection<Protocol.BigPacket> aDictionaryRequests = theGroup.removeDictionaries(aId);

                    // Dictionaries stored earlier for this id are removed from the group and
                    // merged into one map. On a duplicate key the later entry in collection order
                    // wins: if two dictionaries both map 7, the second string is kept.
                    Map<Integer, String> aDict = Maps.newHashMap();

                    for (Protocol.BigPacket aDictReq : aDictionaryRequests) {
                        aDict.putAll(Cores.toIntStringMap(PacketUtils.decode(aDictReq, Core.IntStringMap.PARSER)));
                    }

                    return Message.create(aId, mMessageTypeDecoder.decode(thePacket.getMessageType()), RDFTypes.CompressedGraph, aContext, Converters.ToSesame.toGraph(PacketUtils.decode(thePacket, BARC.CompressedGraph.PARSER), aDict));
                }
                case 53:
                case 59: {
                    aId = Cores.uuid(thePacket.getId());

                    // Forwarded to the stream an earlier packet of the same id opened, without a
                    // containsStream check.
                    theGroup.sendToStream(aId, thePacket);

                    return RPCConsts.DATA_STREAMED;
                }
                case 58: {
                    // Dictionary packets produce no message: handleDictionary either feeds them to
                    // an open stream or stores them for a later type 52 packet.
                    handleDictionary(thePacket, theGroup);

                    return RPCConsts.DATA_STREAMED;
                }
                default: {
                    // Any type outside the cases above fails here, even if canDecode accepted it.
                    throw new DecodingException(String.format("%s is not a recognized or supported type for BARC", thePacket.getType()));
                }
            }

            // Reached only through the break in the 51/60 case.
            return null;
        } catch (QueryEvaluationException e) {
            throw new DecodingException(e);
        }
        catch (IOException e) {
            throw new DecodingException(e);
        }
    }

    /**
     * Routes a dictionary packet by id: to its stream if one is open, otherwise into the group's
     * dictionary store, from which case 52 of decode removes it.
     */
    private void handleDictionary(Protocol.BigPacket theCmd, MessageStreamGroupHandler theHandler) throws DecodingException {
        final UUID aId = Cores.uuid(theCmd.getId());
        if (theHandler.containsStream(aId)) {
            theHandler.sendToStream(aId, theCmd);
        }
        else {
            theHandler.putDictionary(aId, theCmd);
        }
    }
}
