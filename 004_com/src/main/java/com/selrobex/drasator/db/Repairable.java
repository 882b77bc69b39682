package com.selrobex.drasator.db;

/**
 * A {@link Repairable} provides methods to attempt to repair recoverable problems,
 * usually a form of internal data corruption.
 */
public interface Repairable {

    /**
     * Attempt to repair any (recoverable) problems, usually a form of internal
     * data corruption.
     *
     * @return true if the service finds any problems it can repair
     */
    boolean repair() throws Exception;

}
