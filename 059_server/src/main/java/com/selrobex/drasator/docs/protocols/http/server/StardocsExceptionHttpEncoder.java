/*
 * Maps document-store failures to HTTP responses. An unknown document becomes 404 with the
 * exception message. A document-store failure whose cause is a security exception is passed to the
 * default throwable encoder, and any other document-store failure becomes a 500. canEncode decides
 * which throwables reach encode, and encode refuses anything canEncode rejects.
 */
package com.selrobex.drasator.docs.protocols.http.server;

import com.selrobex.common.netty.codec.http.HttpResponses;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.drasator.Kernels;
import com.selrobex.drasator.docs.StardocsException;
import com.selrobex.drasator.docs.UnknownDocumentException;
import com.selrobex.drasator.protocols.http.server.io.DefaultThrowableHttpEncoder;
import com.selrobex.drasator.protocols.http.server.io.ThrowableHttpEncoder;
import com.google.common.base.Preconditions;
import com.google.inject.Singleton;

import io.netty.handler.codec.http.HttpResponse;

@Singleton
public final class StardocsExceptionHttpEncoder implements ThrowableHttpEncoder {

    /**
     * The encoder for unknown exceptions.
     */
    private static final ThrowableHttpEncoder DEFAULT = new DefaultThrowableHttpEncoder();

    @Override
    public boolean canEncode(final Throwable theThrowable) {
        return theThrowable instanceof StardocsException || theThrowable instanceof UnknownDocumentException;
    }

    @Override
    public HttpResponse encode(final Throwable theThrowable) throws EncodingException {
        // Throws IllegalArgumentException for a throwable of any other type, so callers must check
        // canEncode first.
        Preconditions.checkArgument(canEncode(theThrowable));

        // try to uniquely identify the failure

        if (theThrowable instanceof UnknownDocumentException) {
            return HttpResponses.notFound(theThrowable.getMessage());
        }

        StardocsException aException = (StardocsException) theThrowable;

        // Only the cause is inspected, not the whole chain; the security cause itself, not the
        // wrapper, is encoded so its response is the default one for that error.
        if (aException.getCause() != null && Kernels.isSecurityException(aException.getCause())) {
            return DEFAULT.encode(aException.getCause());
        }

        return HttpResponses.serverError(theThrowable.getMessage());
    }
}
