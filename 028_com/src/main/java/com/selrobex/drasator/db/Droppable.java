package com.selrobex.drasator.db;

/**
 * A failure while deleting surfaces as a checked Exception.
 */
public interface Droppable {
    /**
     * Drop (delete) the resource
     */
    public void drop() throws Exception;
}
