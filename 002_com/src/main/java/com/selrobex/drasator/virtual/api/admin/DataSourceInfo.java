package com.selrobex.drasator.virtual.api.admin;

import com.google.common.base.Preconditions;
import com.drasator.stark.IRI;

public class DataSourceInfo {
    private final IRI mEntityName;
    private final String mName;
    private final boolean mSharable;
    private final boolean mAvailable;
    private final String mType;

    public DataSourceInfo(IRI entityName, boolean sharable, boolean available, String type) {
        // Any other IRI is rejected with an IllegalArgumentException before any field is set.
        Preconditions.checkArgument(entityName.toString().startsWith("data-source://"));
        mEntityName = entityName;
        mName = entityName.toString().substring("data-source://".length());
        mSharable = sharable;
        mAvailable = available;
        mType = type;
    }

    public IRI getEntityName() {
        return mEntityName;
    }

    public String getName() {
        return mName;
    }

    public boolean isSharable() {
        return mSharable;
    }

    public boolean isAvailable() {
        return mAvailable;
    }

    public String getType() {
        return mType;
    }

    @Override
    public String toString() {
        // A shared but unavailable source prints as "pg(shared, unavailable) " followed by its
        // type.
        return mName +
                (mSharable ? "(shared, " : "(private, ") +
                (mAvailable ? "available)" : "unavailable)") +
                " " + mType;
    }
}
