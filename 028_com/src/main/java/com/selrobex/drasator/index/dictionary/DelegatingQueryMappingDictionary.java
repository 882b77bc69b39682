package com.selrobex.drasator.index.dictionary;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.function.Consumer;

/**
 * A delegating mapping dictionary that has support for registering {@link PathSerializationContext}s.
 * <p>
 * A delegating mapping dictionary that allows the user to override methods as needed.
 */
public class DelegatingQueryMappingDictionary extends DelegatingMappingDictionary implements QueryMappingDictionary {

    protected final List<PathSerializationContext> mPathSerializationContexts = Lists.newArrayListWithExpectedSize(4);

    public DelegatingQueryMappingDictionary(MappingDictionary theDict) {
        super(theDict);
    }

    @Override
    public int registerPathSerializationContext(PathSerializationContext context) {
        mPathSerializationContexts.add(context);
        // The returned id is the context's list index: 0 for the first registration, 1 for the
        // next. After a reset the count restarts at 0.
        return mPathSerializationContexts.size() - 1;
    }

    void forEachPathEntry(Consumer<PathSerializationContext> consumer) {
        mPathSerializationContexts.forEach(consumer);
    }

    @Override
    public void resetPathSerializationContexts() {
        // Ids handed out before this call no longer refer to the same contexts.
        mPathSerializationContexts.clear();
    }
}
