/*
 * Immutable record of a data source's IRI, whether it is shared or private, and whether it is
 * available. The display name comes from the IRI's local name, and toString combines all three.
 */
package com.selrobex.drasator.virtual.api.admin;

import com.drasator.stark.IRI;

public class DataSourceInfo {

    private final IRI mEntityName;
    private final String mName;

    private final boolean mSharable;
    private final boolean mAvailable;


    public DataSourceInfo(IRI entityName, boolean sharable, boolean available) {
        this.mEntityName = entityName;
        // The name is taken once from the IRI's local name, so a null IRI fails here with a
        // NullPointerException.
        this.mName = entityName.localName();
        this.mSharable = sharable;
        this.mAvailable = available;

    }

    public IRI getEntityName() {
        return this.mEntityName;
    }

    public String getName() {
        return this.mName;
    }

    public boolean isSharable() {
        return this.mSharable;
    }

    public boolean isAvailable() {
        return this.mAvailable;
    }

    @Override
    public String toString() {
        // For example, local name "orders", sharable true and available false gives
        // "orders(shared, unavailable)".
        return this.mName + (this.mSharable ? "(shared, " : "(private, ") + (this.mAvailable ? "available)" : "unavailable)");
    }
}
