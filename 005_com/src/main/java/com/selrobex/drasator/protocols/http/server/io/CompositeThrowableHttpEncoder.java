/*
 * Combines several ThrowableHttpEncoder instances into one. Both canEncode and encode walk the
 * held encoders in the iteration order of the set passed in, and the first encoder that accepts
 * the throwable gives the answer or builds the response.
 */
package com.selrobex.drasator.protocols.http.server.io;

import com.selrobex.common.protocols.EncodingException;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import io.netty.handler.codec.http.HttpResponse;

import java.util.Set;

/**
 * Encodes {@link Throwable}s as HTTP Responses.
 */
public final class CompositeThrowableHttpEncoder implements ThrowableHttpEncoder {

	private final ImmutableSet<ThrowableHttpEncoder> mEncoders;

	public CompositeThrowableHttpEncoder(Set<ThrowableHttpEncoder> theEncoders) {
		Preconditions.checkNotNull(theEncoders);
		// An empty set is rejected with an IllegalStateException, because a composite with nothing
		// to delegate to could never encode anything.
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

		// Reached only when no delegate accepts the throwable; canEncode runs the same scan, so a
		// true result from it means this line is not reached.
		throw new EncodingException("No suitable Throwable codec was found for the exception");
	}
}
