/*
 * Converts exceptions to protocol error messages and back, using a two-way map from integer codes
 * to a fixed set of exception classes. encode looks up the exception's exact runtime class in the
 * inverse map and falls back to code 0 for anything unlisted. decode looks up the class by code
 * and builds it reflectively through its String constructor. The two canTransform checks report in
 * advance whether either direction will find a mapping. The map is immutable, so these lookups
 * always see the same pairs.
 */
package com.selrobex.barc;

import com.selrobex.common.protocols.AuthenticationException;
import com.selrobex.common.protocols.AuthorizationException;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.IdAwareException;
import com.selrobex.common.protocols.rpc.MissingIdException;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.Range;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transforms Throwables to protocol error-protobufs, and vice-versa.
 * <p/>
 * Default implementation can handle transformation for the following exceptions.<br/>
 * Unknown exceptions are encoded as {@code Exception} and logged at debug level.
 * <br/>
 * {@code Exception
 * SSLException
 * IdAwareException
 * MissingIdException
 * DecodingException
 * EncodingException
 * AuthenticationException
 * AuthorizationException
 * RuntimeException
 * NullPointerException
 * UnsupportedOperationException
 * IllegalArgumentException
 * IllegalStateException
 * IndexOutOfBoundsException
 * ArrayIndexOutOfBoundsException
 * IOException
 * FileNotFoundException}
 *
 */
public final class DefaultThrowableCodec implements ThrowableCodec {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultThrowableCodec.class);

    /**
     * Mapping of supported exceptions, known errors vs thrown errors
     */
    private ImmutableBiMap<Integer, Class> mSupportedExceptions = ImmutableBiMap.<Integer, Class>builder()
                                                                                 .put(0, Exception.class)
                                                                                 .put(1, SSLException.class)
                                                                                 .put(2, IdAwareException.class)
                                                                                 .put(3, MissingIdException.class)
                                                                                 .put(4, DecodingException.class)
                                                                                 .put(5, EncodingException.class)
                                                                                 .put(6, AuthenticationException.class)
                                                                                 .put(7, AuthorizationException.class)
                                                                                 .put(8, RuntimeException.class)
                                                                                 .put(9, NullPointerException.class)
                                                                                 .put(10, UnsupportedOperationException.class)
                                                                                 .put(11, IllegalArgumentException.class)
                                                                                 .put(12, IllegalStateException.class)
                                                                                 .put(13, IndexOutOfBoundsException.class)
                                                                                 .put(14, ArrayIndexOutOfBoundsException.class)
                                                                                 .put(15, IOException.class)
                                                                                 .put(16, FileNotFoundException.class)
                                                                                 .build();

    /**
     * Exception code range values, so we know we support it
     */
    private Range<Integer> mErrorRange = Range.closed(0, mSupportedExceptions.size() - 1);

    @Override
    public boolean canTransform(final int theErrorCode) {
        // Codes run without gaps from 0, so the range [0, size - 1] (here [0, 16] for 17 entries)
        // covers exactly the codes decode can find. The range is built from the map's size, so it
        // relies on the map field being declared and initialized first. A code added out of
        // sequence would make this check disagree with the map.
        return mErrorRange.contains(theErrorCode);
    }

    @Override
    public boolean canTransform(final Throwable theThrowable) {
        // Only the exact runtime class matches. A subclass of a listed type, such as EOFException
        // under IOException, returns false here, and encode sends it as code 0.
        return mSupportedExceptions.values().contains(theThrowable.getClass());
    }

    /**
     * Decodes protocol message to suitable exception.
     *
     * @param theMessage Protocol message to decode
     * @param <T> The type of exception to cast the decoded exception to. Risk of errors if wrong exception type is given.
     * @return The decoded exception
     * @throws DecodingException The ErrorMessage cannot be transformed to Throwable
     */
    @Override
    public <T extends Throwable> T decode(final Protocol.ErrorMessage theMessage) throws DecodingException {
        // An unknown code makes the map return null rather than throw, and the null check below
        // turns that into a DecodingException.
        Class<? extends Throwable> aClass = mSupportedExceptions.get(theMessage.getError());

        if (aClass == null) {
            throw new DecodingException(String.format("Cannot decode, %s is an unsupported exception code", theMessage.getError()));
        }
        else {
            try {
                // getConstructor finds only a public constructor taking a single String. The cast
                // to T is unchecked, so a type mismatch shows up as a ClassCastException where the
                // caller assigns the result.
                return (T) aClass.getConstructor(String.class).newInstance(theMessage.getMessage());
            }
            catch (InstantiationException e) {
                // Each reflection failure is wrapped, so callers only ever have to handle
                // DecodingException.
                throw new DecodingException(e);
            }
            catch (IllegalAccessException e) {
                throw new DecodingException(e);
            }
            catch (InvocationTargetException e) {
                // Carries whatever the exception's own constructor threw while being built.
                throw new DecodingException(e);
            }
            catch (NoSuchMethodException e) {
                throw new DecodingException(e);
            }
        }
    }

    @Override
    public Protocol.ErrorMessage encode(final Throwable theException) {
        String aMsg = theException.getMessage();
        // Lookup is by exact class, the same rule canTransform(Throwable) applies.
        Integer aCode = mSupportedExceptions.inverse().get(theException.getClass());

        if (aCode == null) {
            // Code 0 decodes as a plain Exception, so the receiver loses the original type.
            aCode = 0;
            LOGGER.debug(String.format("There was an unknown exception that cannot be handled by any throwable codec. The default codec is munging as Exception.  The original type was: %s with an error message: %s", theException.getClass(), aMsg));
        }
        // Protobuf string setters reject null, so a message must be in place before building.
        if (aMsg == null) {
            // The default Throwable.toString gives at least the class name, which keeps the
            // original type name in the text even when code 0 is sent.
            aMsg = theException.toString();
        }

        return Protocol.ErrorMessage.newBuilder()
                .setError(aCode)
                .setMessage(aMsg)
                .build();
    }
}
