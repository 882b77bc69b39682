/*
 * Combines several Throwable encoders into one by handing each exception to the first member that
 * reports it can encode it. canEncode and encode run the same ordered scan, so they agree on
 * whether a given exception is handled.
 */
package com.selrobex.drasator.protocols.http.server.io;

import com.selrobex.common.protocols.EncodingException;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import io.netty.handler.codec.http.HttpResponse;

import java.util.Set;

public final class CompositeThrowableHttpEncoder implements ThrowableHttpEncoder {

    private final ImmutableSet<ThrowableHttpEncoder> mEncoders;

    /**
     * A null set fails with NullPointerException and an empty one with IllegalStateException. The
     * copy keeps the given iteration order, and that order decides which member wins when more
     * than one accepts.
     */
    public CompositeThrowableHttpEncoder(Set<ThrowableHttpEncoder> theEncoders) {
        Preconditions.checkNotNull(theEncoders);
        Preconditions.checkState(!theEncoders.isEmpty(), "Cannot have an empty composite ThrowableHttpEncoder");
        mEncoders = ImmutableSet.copyOf(theEncoders);
    }

    @Override
    public boolean canEncode(Throwable theThrowable) {

        for (ThrowableHttpEncoder aEncoder : mEncoders) {
            if (aEncoder.canEncode(theThrowable)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public HttpResponse encode(Throwable theThrowable) throws EncodingException {

        for (ThrowableHttpEncoder aEncoder : mEncoders) {
            if (aEncoder.canEncode(theThrowable)) {
                return aEncoder.encode(theThrowable);
            }
        }

        // Reached only when no member accepts, which is exactly the case where canEncode returns
        // false.
        throw new EncodingException("No suitable Throwable codec was found for the exception");
    }
}
