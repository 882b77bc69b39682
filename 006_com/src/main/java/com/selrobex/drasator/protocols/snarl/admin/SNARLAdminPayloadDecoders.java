/*
 * Maps admin packets to their protobuf message types. Each public constant is a PayloadDecoder
 * that claims a Protocol.BigPacket when either its message type or its type equals one fixed code,
 * then parses the packet payload with the PARSER of one AdminProtocol message. The codes run from
 * 242 to 251 with one decoder per code, so a packet matches more than one decoder only when its
 * two fields hold different codes from that range. Parsing goes through PacketUtils.decode, and
 * any IOException from it reaches the caller as a DecodingException. decode(BigPacket) never calls
 * canDecode itself, so the caller must pick the decoder with canDecode before decoding.
 */
package com.selrobex.drasator.protocols.snarl.admin;

import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.PayloadDecoder;
import com.selrobex.barc.Protocol;
import com.selrobex.common.protocols.DecodingException;
import com.google.protobuf.ByteString;

import java.io.IOException;

/**
 * <p>Decoders for SPEC admin messages.</p>
 */
public final class SNARLAdminPayloadDecoders {

    /**
     * Throws instead of returning, so the class cannot be instantiated, even through reflection;
     * it only holds the static decoder constants.
     */
    private SNARLAdminPayloadDecoders() {
        throw new AssertionError();
    }

    /**
     * Decoder for code 243, yielding AdminProtocol.NamePair.
     */
    public static PayloadDecoder<AdminProtocol.NamePair> NAME_PAIR = new PayloadDecoder<AdminProtocol.NamePair>() {
        @Override
        public boolean canDecode(final Protocol.BigPacket theBigPacket) {
            // Either field alone is enough. A packet with getMessageType() 243 and getType() 0 is
            // accepted, and so is one with getMessageType() 0 and getType() 243.
            return theBigPacket.getMessageType() == 243
                   || theBigPacket.getType() == 243;
        }

        @Override
        public AdminProtocol.NamePair decode(final Protocol.BigPacket thePacket) throws DecodingException {
            // Only the payload bytes go on to parsing, and the type fields are not checked again
            // here.
            return decode(thePacket.getPayload());
        }

        // Overload on the raw payload; the BigPacket overload above funnels into it, so parsing
        // and error wrapping live in one place per decoder.
        public AdminProtocol.NamePair decode(final ByteString thePayload) throws DecodingException {
            try {
                // The generated message's PARSER decides which message class PacketUtils.decode
                // builds and returns.
                return PacketUtils.decode(thePayload, AdminProtocol.NamePair.PARSER);
            } catch (final IOException e) {
                // The IOException is handed to the DecodingException, so callers of every decoder
                // here deal with a single checked exception type.
                throw new DecodingException(e);
            }
        }
    };

    /**
     * Decoder for code 244, yielding AdminProtocol.CreateInfo, with the same claim-then-parse
     * steps as NAME_PAIR.
     */
    public static PayloadDecoder<AdminProtocol.CreateInfo> CREATE_INFO = new PayloadDecoder<AdminProtocol.CreateInfo>() {

        @Override
        public boolean canDecode(final Protocol.BigPacket theBigPacket) {
            return theBigPacket.getMessageType() == 244
                   || theBigPacket.getType() == 244;
        }

        @Override
        public AdminProtocol.CreateInfo decode(final Protocol.BigPacket thePacket) throws DecodingException {
            return decode(thePacket.getPayload());
        }

        public AdminProtocol.CreateInfo decode(final ByteString thePayload) throws DecodingException {
            try {
                return PacketUtils.decode(thePayload, AdminProtocol.CreateInfo.PARSER);
            } catch (final IOException e) {
                throw new DecodingException(e);
            }
        }
    };

    /**
     * Decoder for code 246, yielding AdminProtocol.NameAndStrings.
     */
    public static PayloadDecoder<AdminProtocol.NameAndStrings> NAME_AND_STRINGS = new PayloadDecoder<AdminProtocol.NameAndStrings>() {

        @Override
        public boolean canDecode(final Protocol.BigPacket theBigPacket) {
            return theBigPacket.getMessageType() == 246
                   || theBigPacket.getType() == 246;
        }

        @Override
        public AdminProtocol.NameAndStrings decode(final Protocol.BigPacket thePacket) throws DecodingException {
            return decode(thePacket.getPayload());
        }

        public AdminProtocol.NameAndStrings decode(final ByteString thePayload) throws DecodingException {
            try {
                return PacketUtils.decode(thePayload, AdminProtocol.NameAndStrings.PARSER);
            } catch (final IOException e) {
                throw new DecodingException(e);
            }
        }
    };

    /**
     * Decoder for code 250, yielding AdminProtocol.NameAndFlag. This constant and the ones after
     * it are final, so their references cannot be reassigned.
     */
    public static final PayloadDecoder<AdminProtocol.NameAndFlag> NAME_AND_FLAG = new PayloadDecoder<AdminProtocol.NameAndFlag>() {

        @Override
        public boolean canDecode(final Protocol.BigPacket theBigPacket) {
            return theBigPacket.getMessageType() == 250
                   || theBigPacket.getType() == 250;
        }

        @Override
        public AdminProtocol.NameAndFlag decode(final Protocol.BigPacket thePacket) throws DecodingException {
            return decode(thePacket.getPayload());
        }

        public AdminProtocol.NameAndFlag decode(final ByteString thePayload) throws DecodingException {
            try {
                return PacketUtils.decode(thePayload, AdminProtocol.NameAndFlag.PARSER);
            } catch (final IOException e) {
                throw new DecodingException(e);
            }
        }
    };

    /**
     * Decoder for code 245, yielding AdminProtocol.NameAndLong. It appears after the decoder for
     * 250, so the order of the constants does not follow the codes.
     */
    public static final PayloadDecoder<AdminProtocol.NameAndLong> NAME_AND_LONG = new PayloadDecoder<AdminProtocol.NameAndLong>() {

        @Override
        public boolean canDecode(final Protocol.BigPacket theBigPacket) {
            return theBigPacket.getMessageType() == 245
                   || theBigPacket.getType() == 245;
        }

        @Override
        public AdminProtocol.NameAndLong decode(final Protocol.BigPacket thePacket) throws DecodingException {
            return decode(thePacket.getPayload());
        }

        public AdminProtocol.NameAndLong decode(final ByteString thePayload) throws DecodingException {
            try {
                return PacketUtils.decode(thePayload, AdminProtocol.NameAndLong.PARSER);
            } catch (final IOException e) {
                throw new DecodingException(e);
            }
        }
    };

    /**
     * Decoder for code 249, yielding AdminProtocol.CreateUser.
     */
    public static final PayloadDecoder<AdminProtocol.CreateUser> CREATE_USER = new PayloadDecoder<AdminProtocol.CreateUser>() {

        @Override
        public boolean canDecode(final Protocol.BigPacket theBigPacket) {
            return theBigPacket.getMessageType() == 249
                   || theBigPacket.getType() == 249;
        }

        @Override
        public AdminProtocol.CreateUser decode(final Protocol.BigPacket thePacket) throws DecodingException {
            return decode(thePacket.getPayload());
        }

        public AdminProtocol.CreateUser decode(final ByteString thePayload) throws DecodingException {
            try {
                return PacketUtils.decode(thePayload, AdminProtocol.CreateUser.PARSER);
            } catch (final IOException e) {
                throw new DecodingException(e);
            }
        }
    };

    /**
     * Decoder for code 251, the highest code in this class, yielding AdminProtocol.Permission.
     */
    public static final PayloadDecoder<AdminProtocol.Permission> PERMISSION = new PayloadDecoder<AdminProtocol.Permission>() {

        @Override
        public boolean canDecode(final Protocol.BigPacket theBigPacket) {
            return theBigPacket.getMessageType() == 251
                   || theBigPacket.getType() == 251;
        }

        @Override
        public AdminProtocol.Permission decode(final Protocol.BigPacket thePacket) throws DecodingException {
            return decode(thePacket.getPayload());
        }

        public AdminProtocol.Permission decode(final ByteString thePayload) throws DecodingException {
            try {
                return PacketUtils.decode(thePayload, AdminProtocol.Permission.PARSER);
            } catch (final IOException e) {
                throw new DecodingException(e);
            }
        }
    };

    /**
     * Decoder for code 247, yielding a single AdminProtocol.QueryInfo.
     */
    public static final PayloadDecoder<AdminProtocol.QueryInfo> QUERY_INFO = new PayloadDecoder<AdminProtocol.QueryInfo>() {

        @Override
        public boolean canDecode(final Protocol.BigPacket theBigPacket) {
            return theBigPacket.getMessageType() == 247
                   || theBigPacket.getType() == 247;
        }

        @Override
        public AdminProtocol.QueryInfo decode(final Protocol.BigPacket thePacket) throws DecodingException {
            return decode(thePacket.getPayload());
        }

        public AdminProtocol.QueryInfo decode(final ByteString thePayload) throws DecodingException {
            try {
                return PacketUtils.decode(thePayload, AdminProtocol.QueryInfo.PARSER);
            } catch (final IOException e) {
                throw new DecodingException(e);
            }
        }
    };

    /**
     * Decoder for code 248, yielding AdminProtocol.QueryInfoList. The whole list comes from one
     * payload in one parse call.
     */
    public static final PayloadDecoder<AdminProtocol.QueryInfoList> QUERY_INFO_LIST = new PayloadDecoder<AdminProtocol.QueryInfoList>() {

        @Override
        public boolean canDecode(final Protocol.BigPacket theBigPacket) {
            return theBigPacket.getMessageType() == 248
                   || theBigPacket.getType() == 248;
        }

        @Override
        public AdminProtocol.QueryInfoList decode(final Protocol.BigPacket thePacket) throws DecodingException {
            return decode(thePacket.getPayload());
        }

        public AdminProtocol.QueryInfoList decode(final ByteString thePayload) throws DecodingException {
            try {
                return PacketUtils.decode(thePayload, AdminProtocol.QueryInfoList.PARSER);
            } catch (final IOException e) {
                throw new DecodingException(e);
            }
        }
    };

    /**
     * Decoder for code 242, the lowest code in this class, yielding AdminProtocol.Name.
     */
    public static final PayloadDecoder<AdminProtocol.Name> NAME = new PayloadDecoder<AdminProtocol.Name>() {

        @Override
        public boolean canDecode(final Protocol.BigPacket theBigPacket) {
            return theBigPacket.getMessageType() == 242
                   || theBigPacket.getType() == 242;
        }

        @Override
        public AdminProtocol.Name decode(final Protocol.BigPacket thePacket) throws DecodingException {
            return decode(thePacket.getPayload());
        }

        // Works the same as the payload overloads of the other decoders, despite the different
        // parameter name.
        public AdminProtocol.Name decode(final ByteString theByteString) throws DecodingException {
            try {
                return PacketUtils.decode(theByteString, AdminProtocol.Name.PARSER);
            } catch (final IOException e) {
                throw new DecodingException(e);
            }
        }
    };
}
