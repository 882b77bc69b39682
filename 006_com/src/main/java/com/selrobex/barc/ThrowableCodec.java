package com.selrobex.barc;

import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.EncodingException;

/**
 * Transforms Throwable into a protocol error-protobuf, and vice-versa.
 *
 */
public interface ThrowableCodec {

    /**
     * The decoder can decode without exception using the given error code
     *
     * @param theErrorCode Codec can use this to determine if it can decode it.
     * @return True if decoder can decode. False if not.
     */
    boolean canTransform(final int theErrorCode);

    /**
     * Can the decoder encode the given exception
     *
     * @param theThrowable The exception to transform to ErrorMessage
     * @return True if encodable. False if not.
     */
    boolean canTransform(final Throwable theThrowable);

    /**
     * Decodes protocol messages into Throwables.
     *
     * @param theMessage Protocol messages to decode
     * @return The Throwable decoded from the protocol error-protobuf
     * @throws DecodingException The ErrorMessage cannot be transformed to Throwable
     */
    <T extends Throwable> T decode(final Protocol.ErrorMessage theMessage) throws DecodingException;

    /**
     * Encodes exceptions into protocol error-protobuf messages.
     *
     * @param theException Throwable to encode as metadata
     * @return The protocol message for the given Exception
     * @throws EncodingException If the Exception cannot be encoded.
     */
    Protocol.ErrorMessage encode(final Throwable theException) throws EncodingException;

}
