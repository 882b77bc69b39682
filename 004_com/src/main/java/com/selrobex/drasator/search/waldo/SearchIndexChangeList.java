package com.selrobex.drasator.search.waldo;

import com.selrobex.common.base.Change;
import com.selrobex.common.rdf.ContextCopyStatementSource;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.db.tx.IndexChange;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Collects the index changes of one transaction, dropping duplicates and changes made redundant by
 * later ones.
 */
public class SearchIndexChangeList implements Iterable<Change<IndexChange,StatementSource>> {

    private final List<Change<IndexChange,StatementSource>> mChanges = Lists.newArrayList();

    /**
     * If not null, then the previous change is a context copy add and its value is here.
     */
    private ContextCopyStatementSource mLastCopy;

    public boolean add(Change<IndexChange,StatementSource> theChange) {
        // A change equal to one already held is ignored and reported as false.
        boolean newChange = !mChanges.contains(theChange);
        if (newChange) {
            // If the change is a context copy that is not from a virtual context, keep track of it
            if (theChange.getChangeType() == IndexChange.Add && theChange.getChange() instanceof ContextCopyStatementSource &&
                    (theChange.getChange().getContext() == null || !Optional.ofNullable(((ContextCopyStatementSource) theChange.getChange()).getSourceContext()).map(Object::toString).orElse("").startsWith("virtual"))) {
                mChanges.add(theChange);
                mLastCopy = (ContextCopyStatementSource) theChange.getChange();
            }
            else {
                // If the change clears the source context of the last context copy, then we can skip this change
                if (!(theChange.getChangeType() == IndexChange.ClearContext && mLastCopy != null && Objects.equals(theChange.getChange().getContext(), mLastCopy.getSourceContext()))) {
                    if (theChange.getChangeType() == IndexChange.ClearAll) {
                        // ClearAll makes every earlier change redundant, so the list restarts with
                        // it.
                        mChanges.clear();
                    }
                    mChanges.add(theChange);
                }
                // Any non-copy change ends the pairing, so a ClearContext only matches a copy
                // directly before it.
                mLastCopy = null;
            }
        }
        return newChange;
    }

    @Override
    public Iterator<Change<IndexChange,StatementSource>> iterator() {
        return mChanges.iterator();
    }

    public int size() {
        return mChanges.size();
    }
}
