/*
 * Keeps the database entries in a map from name to entry and leaves only the reading and writing
 * of the persistent form to subclasses. The lookup, change, list and size hooks all work on the
 * map. On load, entries marked persistent are replaced by what is read, while entries not marked
 * persistent stay in memory. On save, the whole map is handed to the subclass.
 */
package com.selrobex.drasator;

import com.selrobex.common.collect.Maps2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * <p>System information that keeps the database information cached in memory.</p>
 */
abstract class CachingSystemInfo extends AbstractSystemInfo {

    private Map<String, IndexInfo> dbs = Maps.newHashMap();

    @Override
    protected void _close() throws DrasatorException {
        dbs.clear();
    }

    @Override
    protected void _add(final IndexInfo theInfo) throws DrasatorException {
        // Putting the entry by name replaces any entry with that name, which is how set() updates
        // an option.
        dbs.put(theInfo.getName(), theInfo);
    }

    @Override
    protected boolean _delete(final String theName) throws DrasatorException {
        return dbs.remove(theName) != null;
    }

    @Override
    protected IndexInfo _getInfo(final String theName) throws DrasatorException {
        return dbs.get(theName);
    }

    @Override
    protected Collection<String> _list() throws DrasatorException {
        // Returns a copy, so callers can iterate after the lock is released.
        return Lists.newArrayList(dbs.keySet());
    }

    abstract protected Iterable<IndexInfo> _readInfos() throws DrasatorException;

    @Override
    protected void _read() throws DrasatorException {
        // don't want to delete any databases from memory that were not saved
        Set<String> toRemove = Sets.newHashSet();
        for(String aKey : dbs.keySet()) {
            // Only entries marked persistent are dropped before the reload. An entry that is not
            // persistent exists only in memory and would otherwise be lost.
            if(dbs.get(aKey).isPersist()) {
                toRemove.add(aKey);
            }
        }
        Maps2.removeKeys(dbs, toRemove);
        Iterable<IndexInfo> aInfos = _readInfos();
        for(IndexInfo aInfo : aInfos) {
            dbs.put(aInfo.getName(), aInfo);
        }
    }

    abstract protected void _saveInfos(Iterable<IndexInfo> infos) throws DrasatorException;

    @Override
    protected void _save() throws DrasatorException {
        // Passes every entry, persistent or not, and leaves any filtering to the subclass.
        _saveInfos(dbs.values());
    }

    @Override
    protected int _size() {
        return dbs.size();
    }

}
