package com.selrobex.tx.api.logging;

/**
 * Interface representing a handler which can perform a graceful shutdown.
 */
public interface StoppableHandler<T extends LogRecord> extends LogHandler {

    /**
     * Return the boolean flag used to communicate stopping to other threads.
     *
     * @return boolean flag
     */
    boolean isStop();
}
