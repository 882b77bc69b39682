package com.selrobex.drasator.protocols.http;

import java.util.Optional;

/**
 * OPTIONAL_ADMIN_TX_ID starts as Optional.empty() on every thread, so get() never yields null. A
 * value that is set stays on that thread, pooled threads included, until it is removed.
 */
public class ReplicationUtils {

    public static final String HEADERS = "headers";

    /**
     * Holds the admin transaction id that should be used by the application thread
     * when the application thread is invoking AdminConnection APIs.
     */
    public static ThreadLocal<Optional<String>> OPTIONAL_ADMIN_TX_ID = ThreadLocal.withInitial(Optional::empty);

}
