/*
 * Connectable for virtual graphs. It holds a registry and a mapping dictionary and passes both to
 * every connection it opens. initialize and close only set flags, and initialize throws
 * IllegalStateException once closed; openConnection checks neither flag.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.drasator.db.Connectable;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.google.common.base.Preconditions;

final class VirtualGraphConnectable implements Connectable {
    private boolean mClosed = false;
    private boolean mInitialized = false;  //noop for now
    private final VirtualGraphRegistry mRegistry;
    private final MappingDictionary mDict;

    /**
     * The dictionary comes from the index via the factory and is shared by all connections opened
     * here.
     */
    VirtualGraphConnectable(VirtualGraphRegistry theRegistry, MappingDictionary theDict) {
        this.mRegistry = theRegistry;
        this.mDict = theDict;
    }

    public void initialize() throws Exception {
        Preconditions.checkState(!this.mClosed, "Cannot initialize a closed icv database");
        if(!this.mInitialized) {
            this.mInitialized = true;
        }

    }

    public void close() throws Exception {
        if(!this.mClosed) {
            this.mClosed = true;
        }

    }

    public ConnectableConnection openConnection(ConnectionContext theContext) throws Exception {
        // Each call builds a fresh connection that shares this object's registry and dictionary.
        return new VirtualGraphConnectableConnection(this.mRegistry, this.mDict);
    }
}
