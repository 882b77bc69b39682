package com.selrobex.drasator.docs.protocols.http;

import com.selrobex.common.protocols.rpc.Datatype;

/**
 * <p>Datatypes of Stardocs message bodies.</p>
 */
public enum StardocsDatatypes implements Datatype {
    /**
     * A document upload: the document's file(s) and its attributes
     */
    Document(3000);

    private final int mValue;

    private StardocsDatatypes(final int theValue) {
        mValue = theValue;
    }

    @Override
    public int value() {
        return mValue;
    }
}
