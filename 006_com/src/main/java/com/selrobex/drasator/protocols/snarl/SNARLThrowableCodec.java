/*
 * Converts between server exceptions and wire ErrorMessage records, each holding an integer code
 * and a message. A bidirectional map ties each supported exception class to one code from 50 to
 * 68. encode looks up the exception's exact class to find its code, and decode looks up a code and
 * rebuilds the exception through that class's public String constructor. Before the lookup, encode
 * may replace a DatabaseException with its direct cause when the cause belongs to a fixed set of
 * types, so the client gets the more specific code together with the outer exception's message.
 * Only the code and the message text travel; causes and stack traces do not.
 */
package com.selrobex.drasator.protocols.snarl;

import com.selrobex.barc.Protocol;
import com.selrobex.barc.ThrowableCodec;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.IdAwareException;
import com.selrobex.common.protocols.rpc.MissingIdException;
import com.selrobex.drasator.db.DatabaseConsistencyException;
import com.selrobex.drasator.db.DatabaseException;
import com.selrobex.drasator.security.IllegalPasswordException;
import com.selrobex.drasator.security.OperationNotSupportedException;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.ResourceInUseException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.server.DatabaseExistsException;
import com.selrobex.drasator.server.InvalidConnectionConfigurationException;
import com.selrobex.drasator.server.InvalidDatabaseNameException;
import com.selrobex.drasator.server.InvalidDatabaseStateException;
import com.selrobex.drasator.server.QueryNotFoundException;
import com.selrobex.drasator.server.UnknownDatabaseException;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

import java.lang.reflect.InvocationTargetException;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;

/**
 * Encodes and decodes exceptions sent over the wire to <tt>DRASATOR</tt> clients.
 */
public final class SNARLThrowableCodec implements ThrowableCodec {

    /**
     * Offset of the first code, so the entries below run from BASE + 0 to BASE + 18, which is 50
     * to 68, the same span that mErrorCodeRange must cover.
     */
    private static final int BASE = 50;

    /**
     * A bimap, so that both directions are single lookups. The Guava builder throws on a duplicate
     * code or a duplicate class, so a new entry needs both an unused number and a class not yet
     * listed. Renumbering an existing entry changes the code any peer receives for that class.
     */
    private final ImmutableBiMap<Integer, Class<? extends Throwable>> mSupportedExceptions = ImmutableBiMap
                                                                                                              .<Integer, Class<? extends Throwable>> builder()
                                                                                                              .put(BASE + 0, QueryEvaluationException.class)
                                                                                                              .put(BASE + 1, UnknownTransactionException.class)
                                                                                                              .put(BASE + 2, DrasatorSecurityException.class)
                                                                                                              .put(BASE + 3, DrasatorAuthenticationException.class)
                                                                                                              .put(BASE + 4, DrasatorAuthorizationException.class)
                                                                                                              .put(BASE + 5, OperationNotSupportedException.class)
                                                                                                              .put(BASE + 6, ResourceExistsException.class)
                                                                                                              .put(BASE + 7, ResourceNotFoundException.class)
                                                                                                              .put(BASE + 8, ResourceInUseException.class)
                                                                                                              .put(BASE + 9, DatabaseExistsException.class)
                                                                                                              .put(BASE + 10, DatabaseConsistencyException.class)
                                                                                                              .put(BASE + 11, UnknownDatabaseException.class)
                                                                                                              .put(BASE + 12, InvalidDatabaseNameException.class)
                                                                                                              .put(BASE + 13, InvalidDatabaseStateException.class)
                                                                                                              .put(BASE + 14, InvalidConnectionConfigurationException.class)
                                                                                                              .put(BASE + 15, IllegalPasswordException.class)
                                                                                                              .put(BASE + 16, DatabaseException.class)
                                                                                                              .put(BASE + 17, MalformedQueryException.class)
                                                                                                              .put(BASE + 18, QueryNotFoundException.class)
                                                                                                              .build();
    /**
     * A cause of one of these types, or a subclass of one, is sent in place of the
     * DatabaseException that wraps it. SSLException, MissingIdException and IdAwareException have
     * no code in mSupportedExceptions, so unwrapping to one of them leaves the code of the
     * DatabaseException itself.
     */
    private static Set<Class<? extends Throwable>> UNWRAPPABLE_TYPES = ImmutableSet.<Class<? extends Throwable>> builder()
                                                                                                                         .add(DrasatorAuthenticationException.class)
                                                                                                                         .add(DrasatorAuthorizationException.class)
                                                                                                                         .add(QueryEvaluationException.class)
                                                                                                                         .add(UnknownTransactionException.class)
                                                                                                                         .add(SSLException.class)
                                                                                                                         .add(OperationNotSupportedException.class)
                                                                                                                         .add(MissingIdException.class)
                                                                                                                         .add(IdAwareException.class)
                                                                                                                         .add(ResourceNotFoundException.class)
                                                                                                                         .add(ResourceExistsException.class)
                                                                                                                         .add(ResourceInUseException.class)
                                                                                                                         .add(DrasatorSecurityException.class)
                                                                                                                         .add(DatabaseExistsException.class)
                                                                                                                         .add(IllegalPasswordException.class)
                                                                                                                         .add(MalformedQueryException.class)
                                                                                                                         .add(QueryNotFoundException.class)
                                                                                                                         .build();
    /**
     * Mirrors the codes in mSupportedExceptions, 50 through 68 inclusive. It is kept separately,
     * so adding code 69 also means raising this upper bound, or canTransform(int) will reject the
     * new code.
     */
    private final Range<Integer> mErrorCodeRange = Range.closed(50, 68);

    /**
     * Answers by range alone, so any code from 50 to 68 passes; decode then does the real map
     * lookup and fails for a code that has no entry.
     */
    @Override
    public boolean canTransform(final int theErrorCode) {
        return mErrorCodeRange.contains(theErrorCode);
    }

    /**
     * Compares the exact runtime class, so a subclass of a listed exception gives false, even
     * though encode might still accept it when it is a DatabaseException that unwraps.
     */
    @Override
    public boolean canTransform(final Throwable theThrowable) {
        return mSupportedExceptions.values().contains(theThrowable.getClass());
    }

    @Override
    public <T extends Throwable> T decode(final Protocol.ErrorMessage theMessage) throws DecodingException {
        // getError() is the key, and a code with no entry gives null, which is rejected next.
        Class<? extends Throwable> aClass = mSupportedExceptions.get(theMessage.getError());

        if (aClass == null) {
            throw new DecodingException(String.format("Cannot decode, %s is an unsupported exception code", theMessage.getError()));
        }

        // Each reflective failure is wrapped so that callers only ever see a DecodingException;
        // this includes InvocationTargetException, which means the exception's own constructor
        // threw.
        try {
            // getConstructor finds only a public constructor taking one String, so every listed
            // class needs one. The wire message becomes the exception message. The cast to T is
            // unchecked, so a caller that asks for the wrong subtype only fails later, at its own
            // assignment.
            return (T) aClass.getConstructor(String.class).newInstance(theMessage.getMessage());
        }
        catch (InstantiationException e) {
            throw new DecodingException(e);
        }
        catch (IllegalAccessException e) {
            throw new DecodingException(e);
        }
        catch (InvocationTargetException e) {
            throw new DecodingException(e);
        }
        catch (NoSuchMethodException e) {
            throw new DecodingException(e);
        }
    }

    @Override
    public Protocol.ErrorMessage encode(final Throwable theException) throws EncodingException {
        String aMsg = theException.getMessage();
        // A DatabaseException is first unwrapped to its cause where sanitizeDatabaseException
        // allows, and the class of the result is looked up. For example, a DatabaseException
        // wrapping a ResourceNotFoundException is sent as code 57, carrying the outer message.
        // When the unwrapped cause has no code, the exact class of the outer exception is tried.
        Integer aCode = mSupportedExceptions.inverse().get(sanitizeDatabaseException(theException).getClass());
        // Example: a DatabaseException wrapping an SSLException unwraps to SSLException, which has
        // no code, so this second lookup finds BASE + 16, that is 66, for the DatabaseException
        // itself.
        if (aCode == null && theException instanceof DatabaseException) {
            aCode = mSupportedExceptions.inverse().get(theException.getClass());
        }

        // An exception whose class is not listed, and that is not a DatabaseException falling back
        // to its own code, is refused here, and no guessed code is sent.
        if (aCode == null) {
            throw new EncodingException("Unsupported exception type: " + theException.getClass());
        }

        // The record carries only the code and aMsg, which was read from the exception as passed
        // in, before any unwrapping.
        return Protocol.ErrorMessage.newBuilder()
                        .setError(aCode)
                        .setMessage(aMsg)
                        .build();
    }

    /**
     * Returns its argument unchanged unless it is a DatabaseException whose direct cause is, or
     * extends, one of the UNWRAPPABLE_TYPES. Only one level of cause is examined, so a matching
     * cause nested deeper is not reached. A null argument is returned as null.
     */
    private static Throwable sanitizeDatabaseException(final Throwable theException) {
        // unwrap causes of the unwrappable types from a database exception
        if (theException == null || !(theException instanceof DatabaseException)) {
            return theException;
        }

        // A DatabaseConsistencyException is never unwrapped, so it always keeps its own code 60
        // whatever its cause; an exception without a cause has nothing to unwrap.
        if (theException instanceof DatabaseConsistencyException || theException.getCause() == null) {
            return theException;
        }

        // An exact class match is a single hash lookup; the loop below covers causes that subclass
        // a listed type.
        if (UNWRAPPABLE_TYPES.contains(theException.getCause().getClass())) {
            return theException.getCause();
        }

        // Every match returns the same cause, so the order of the set does not change the result.
        // Example: a cause that extends ResourceNotFoundException is returned here, but encode
        // then looks up that subclass, finds no code, and falls back to the outer exception's
        // class, so a plain DatabaseException is sent as 66, not 57.
        for (Class<? extends Throwable> aClass : UNWRAPPABLE_TYPES) {
            if (aClass.isInstance(theException.getCause())) {
                return theException.getCause();
            }
        }

        // Reached when the cause matches none of the unwrappable types; for example, a
        // DatabaseException wrapping an IllegalStateException is encoded with its own code.
        return theException;
    }
}
