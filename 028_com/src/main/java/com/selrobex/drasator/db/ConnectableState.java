package com.selrobex.drasator.db;

/**
 * <p>Define the possible states an instance of {@link Connectable} may be in.</p>
 *
 */
public interface ConnectableState {
}
