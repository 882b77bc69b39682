package com.selrobex.drasator.index.dictionary;

import com.drasator.stark.Value;

import java.io.IOException;

/**
 * A MappingDictionaryBuilder implementation, which provides a direct access to an underlying MappingDictionary.
 * By the means of this implementation, the client can build in-memory builders, which operate directly on a dictionary instance,
 * thus avoiding the copying of underlying data.
 *
 */
public abstract class DirectMappingDictionaryBuilder<T extends MappingDictionary> implements MappingDictionaryBuilder {

    protected final T mDict;

    public DirectMappingDictionaryBuilder(final T theDict) {
        this.mDict = theDict;
    }

    @Override
    public long add(Value value) {
        return mDict.add(value);
    }

    @Override
    public long size() {
        return mDict.size();
    }

    @Override
    public T build() {
        // Returns the instance that add wrote into, not a copy, so nothing is rebuilt or moved.
        return mDict;
    }

    @Override
    public void dispose() {
        // Closes the same dictionary that build returned, so disposing after handing it off closes
        // the caller's dictionary too.
        try {
            mDict.close();
        }
        catch (IOException theE) {
        }
    }
}
