/*
 * Declares no members and is implemented by graph store result types such as SetGraphStoreResult.
 */
package com.selrobex.drasator.protocols.http.server.api;

public interface GraphStoreResult {
}
