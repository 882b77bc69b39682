package com.selrobex.drasator.docs;

/**
 * Connection specialization of {@link StardocsConnection}.
 */
public interface BitesConnection extends StardocsConnection {
}
