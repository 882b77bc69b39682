/*
 * Converts between the server's SPECMessageContext and the Protocol.ConnectionContext protobuf
 * carried in each packet, in both directions. Credentials travel in the auth submessage, and every
 * other setting travels as a SNARL or BARC extension. Decoding copies only the extensions that are
 * present into a SPECMessageContext builder, so absent ones keep the builder's defaults. Encoding
 * writes most extensions only when the context holds a value, but it always writes the search,
 * reasoning-enabled, strict-parsing and blank-node flags. The static methods and instance() all go
 * through one Codec, which has no fields.
 */
package com.selrobex.drasator.protocols.snarl;

import com.selrobex.barc.BarcContextDecoder;
import com.selrobex.barc.BarcContextEncoder;
import com.selrobex.barc.BarcPacketCodec;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.AuthToken;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.common.rdf.rio.RDFCompressedFormat;
import com.selrobex.common.rdf.rio.parser.ParserConfigs;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.SPECProtocol;
import com.selrobex.drasator.reasoning.api.ReasoningType;

import org.openrdf.rio.RDFFormat;

/**
 * <p>Codec for encoding and decoding an <code>SPECMessageContext</code> as a <code>ConnectionContext</code>.</p>
 */
public final class SNARLConnectionContextCodec {

	/**
	 * One instance is enough because Codec keeps no state, and the static decode and encode just
	 * delegate to it.
	 */
	private static final Codec INSTANCE = new Codec();

	public static SPECMessageContext decode(Protocol.ConnectionContext theConnectionContext) throws DecodingException {
		return INSTANCE.decode(theConnectionContext);
	}

	public static Protocol.ConnectionContext encode(SPECMessageContext theSPECConnectionContext) throws EncodingException {
		return INSTANCE.encode(theSPECConnectionContext);
	}

	/**
	 * <p>Returns the shared codec instance.</p>
	 *
	 * @return the codec.
	 */
	public static Codec instance() {
		return INSTANCE;
	}

	/**
	 * Implements both BARC context interfaces, so the same object can be handed to code that
	 * expects a decoder or an encoder. The private constructor keeps INSTANCE the only instance.
	 */
	static final class Codec implements BarcContextDecoder<SPECMessageContext>, BarcContextEncoder<SPECMessageContext> {

		private Codec() {
		}

		@Override
		public SPECMessageContext decode(Protocol.ConnectionContext theConnectionContext) throws DecodingException {
			// The password bytes are turned back into a char array, which reverses the
			// Cores.toByteString step in encode.
			SPECMessageContext.SPECBuilder aBuilder = SPECMessageContext.newBuilder()
					.auth(AuthToken.create(theConnectionContext.getAuth().getUsername(),
                                           Cores.toCharArray(theConnectionContext.getAuth().getPassword())));

			if (theConnectionContext.hasExtension(SNARL.reasoning)) {
				// The reasoning name is looked up and the Optional is unwrapped with get(), so a
				// name that getReasoningType does not recognise fails here instead of being
				// skipped.
				aBuilder.reasoning(ReasoningType.getReasoningType(theConnectionContext.getExtension(SNARL.reasoning)).get());
			}

			if (theConnectionContext.hasExtension(SNARL.tx)) {
				// The transaction id travels as a UID protobuf and is rebuilt as a UUID here.
				// Encode uses Cores.uid for the opposite step.
				aBuilder.tx(Cores.uuid(theConnectionContext.getExtension(SNARL.tx)));
			}
			if (theConnectionContext.hasExtension(SNARL.index)) {
				aBuilder.database(theConnectionContext.getExtension(SNARL.index));
			}
			if (theConnectionContext.hasExtension(SNARL.searchEnabled)) {
				aBuilder.searchable(theConnectionContext.getExtension(SNARL.searchEnabled));
			}
			// This boolean goes to a second reasoning overload on the builder, which is called
			// after the reasoning type above.
			if (theConnectionContext.hasExtension(SNARL.reasoningEnabled)) {
				aBuilder.reasoning(theConnectionContext.getExtension(SNARL.reasoningEnabled).booleanValue());
			}

			if (theConnectionContext.hasExtension(SNARL.strictParsing)) {
				aBuilder.set(ParserConfigs.STRICT_PARSING, theConnectionContext.getExtension(SNARL.strictParsing));
			}
			if (theConnectionContext.hasExtension(SNARL.preserveBnodeIds)) {
				aBuilder.set(ParserConfigs.PRESERVE_BNODE_IDS, theConnectionContext.getExtension(SNARL.preserveBnodeIds));
			}
			// Format, named graph and compression are carried as strings and parsed back here. The
			// format is found by name with RDFFormat.valueOf, the graph is rebuilt with
			// Values.uri, and compression by enum constant name, matching what encode writes.
			if (theConnectionContext.hasExtension(BARC.format)) {
				aBuilder.set(BarcPacketCodec.FORMAT, RDFFormat.valueOf(theConnectionContext.getExtension(BARC.format)));
			}
			if (theConnectionContext.hasExtension(BARC.namedGraph)) {
				aBuilder.set(BarcPacketCodec.CONTEXT, Values.uri(theConnectionContext.getExtension(BARC.namedGraph)));
			}
			if (theConnectionContext.hasExtension(BARC.compression)) {
				aBuilder.set(BarcPacketCodec.COMPRESSION, RDFCompressedFormat.Compression.valueOf(theConnectionContext.getExtension(BARC.compression)));
			}
			if (theConnectionContext.hasExtension(SNARL.fileName)) {
				aBuilder.set(SPECProtocol.FILE_NAME, theConnectionContext.getExtension(SNARL.fileName));
			}

			return aBuilder.build();
		}

		@Override
		public Protocol.ConnectionContext encode(SPECMessageContext theSPECConnectionContext) throws EncodingException {
			// A null context gives a null ConnectionContext instead of an exception.
			if (theSPECConnectionContext == null) {
				return null;
			}

			Protocol.ConnectionContext.Builder aContBuilder = Protocol.ConnectionContext.newBuilder();

			// getAuth() must be non-null here, because a context without credentials would throw
			// NullPointerException on this line.
			aContBuilder.setAuth(
					aContBuilder.getAuth().newBuilderForType()
					.setUsername(theSPECConnectionContext.getAuth().getUsername())
					.setPassword(Cores.toByteString(theSPECConnectionContext.getAuth().getPassword())).build());

            // The enum constant name is written, and decode turns it back through
            // ReasoningType.getReasoningType.
            if (theSPECConnectionContext.getReasoning() != null) {
                aContBuilder.setExtension(SNARL.reasoning, theSPECConnectionContext.getReasoning().name());
            }
			if (theSPECConnectionContext.getTx() != null) {
				aContBuilder.setExtension(SNARL.tx, Cores.uid(theSPECConnectionContext.getTx()));
			}
			if (theSPECConnectionContext.getDatabase() != null) {
				aContBuilder.setExtension(SNARL.index, theSPECConnectionContext.getDatabase());
			}
			// These flags are written unconditionally, so after a round trip decode always finds
			// them and sets them explicitly on the builder.
			aContBuilder.setExtension(SNARL.searchEnabled, theSPECConnectionContext.isSearchable());
			aContBuilder.setExtension(SNARL.reasoningEnabled, theSPECConnectionContext.isReasoning());

			// preserve bnodes and strict parsing options
			aContBuilder.setExtension(SNARL.preserveBnodeIds, theSPECConnectionContext.getOptions().is(ParserConfigs.PRESERVE_BNODE_IDS));
			aContBuilder.setExtension(SNARL.strictParsing, theSPECConnectionContext.getOptions().is(ParserConfigs.STRICT_PARSING));

			// Each packet-codec option is written only when it is set: the format by its name, the
			// graph by its string value and compression by its constant name.
			if (theSPECConnectionContext.get(BarcPacketCodec.FORMAT) != null) {
				aContBuilder.setExtension(BARC.format, theSPECConnectionContext.get(BarcPacketCodec.FORMAT).getName());
			}

			if (theSPECConnectionContext.get(BarcPacketCodec.CONTEXT) != null) {
				aContBuilder.setExtension(BARC.namedGraph, theSPECConnectionContext.get(BarcPacketCodec.CONTEXT).stringValue());
			}

			if (theSPECConnectionContext.get(BarcPacketCodec.COMPRESSION) != null) {
				aContBuilder.setExtension(BARC.compression, theSPECConnectionContext.get(BarcPacketCodec.COMPRESSION).name());
			}

			if (theSPECConnectionContext.get(SPECProtocol.FILE_NAME) != null) {
				aContBuilder.setExtension(SNARL.fileName, theSPECConnectionContext.get(SPECProtocol.FILE_NAME));
			}

			return aContBuilder.build();
		}
	}
}
