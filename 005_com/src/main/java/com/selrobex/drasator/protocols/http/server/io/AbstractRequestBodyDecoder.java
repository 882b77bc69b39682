/*
 * Base for request body decoders. The final decode runs the subclass's _decode and then closes the
 * stream in a finally block, whether _decode returns or throws. A failure while closing is logged
 * at debug level and swallowed, so it never replaces the decode result or its DecodingException.
 */
package com.selrobex.drasator.protocols.http.server.io;

import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.rpc.Datatype;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.google.common.net.MediaType;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRequestBodyDecoder implements RequestBodyDecoder {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractRequestBodyDecoder.class);

    @Override
    public boolean canDecode(Datatype theType, MediaType theContentType) {
        return false;
    }

    @Override
    public final Object decode(SPECMessageContext theContext, HttpStream theStream) throws DecodingException {
        try {
            return _decode(theContext, theStream);
        }
        finally {
            close(theStream);
        }
    }

    private void close(HttpStream theStream) {
        try {
            // A null stream is skipped rather than closed.
            if (theStream != null) {
                theStream.close();
            }
        }
        catch (IOException anE) {
            LOGGER.debug("There was an error while closing the InputStream passed to the decoder", anE);
        }
    }

    /**
     * Subclasses need not close the stream, because decode closes it afterwards.
     */
    protected abstract Object _decode(SPECMessageContext theContext, HttpStream theStream) throws DecodingException;
}
