package com.selrobex.drasator.pack.replication.util;

import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.pack.replication.PackConnectionImpl;

import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;

/**
 * Utilities for the pack replication implementation
 */
public final class PackUtils {

    /**
     * Static utilities only. The throw also blocks instantiation through reflection.
     */
    private PackUtils() {
        throw new AssertionError();
    }

    /**
     * Whether the current thread is running inside a cluster replication operation.
     * <br>
     * return true if the current subject is authenticated over a {@link PackConnectionImpl} connection.
     */
    public static boolean isReplication() {
        // No subject bound to this thread, or an unauthenticated one, counts as not replication.
        final Subject aSubject = ThreadContext.getSubject();

        if (aSubject != null && aSubject.isAuthenticated()) {
            final String aConnectionType = (String) aSubject.getSession().getAttribute(ConnectionConfiguration.CONNECTION_TYPE);

            // With the constant on the left, a session without the attribute yields false.
            return PackConnectionImpl.CONNECTION_TYPE.equals(aConnectionType);
        }
        else {
            return false;
        }
    }

}
