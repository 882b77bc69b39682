/*
 * Makes a NamingEnumeration usable in try-with-resources by forwarding hasMore, next, their
 * Enumeration counterparts and close to one wrapped enumeration.
 */
package com.selrobex.drasator.security.ldap;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * Wraps a LDAP naming enumeration to make it AutoCloseable.
 */
public class AutoCloseableNamingEnumeration<T> implements NamingEnumeration<T>, AutoCloseable {

    private final NamingEnumeration<T> mNamingEnumeration;

    /**
     * Package-private, so only this ldap package creates wrappers; no null check is made.
     */
    AutoCloseableNamingEnumeration(final NamingEnumeration<T> namingEnumeration) {
        mNamingEnumeration = namingEnumeration;
    }

    @Override
    public T next() throws NamingException {
        return mNamingEnumeration.next();
    }

    @Override
    public boolean hasMore() throws NamingException {
        return mNamingEnumeration.hasMore();
    }

    @Override
    public boolean hasMoreElements() {
        return mNamingEnumeration.hasMoreElements();
    }

    @Override
    public T nextElement() {
        return mNamingEnumeration.nextElement();
    }

    /**
     * Lets an enumeration that is only partly read release its resources early.
     */
    @Override
    public void close() throws NamingException {
        mNamingEnumeration.close();
    }
}
