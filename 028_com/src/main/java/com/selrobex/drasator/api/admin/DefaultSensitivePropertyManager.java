/*
 * Caches one database's sensitive properties as a map from group name to property IRIs, loaded
 * through the admin connection when constructed and written back on every change. The empty-string
 * group holds the ungrouped default properties, which are stored under their own option. Reads use
 * only the cache, so changes made elsewhere after construction are not seen.
 */
package com.selrobex.drasator.api.admin;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.security.SecurityOptions;
import com.selrobex.drasator.security.SensitiveProperty;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.SetMultimap;
import com.drasator.stark.IRI;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * <p>
 * A default implementation of a {@link SensitivePropertyManager}.
 * </p>
 */
public class DefaultSensitivePropertyManager implements SensitivePropertyManager {
    private final AdminConnection mAdminConnection;
    private final String mDb;
    private final SetMultimap<String, IRI> mProperties;

    public DefaultSensitivePropertyManager(Connection theConnection) {
        mAdminConnection = theConnection.admin();
        mDb = theConnection.name();
        mProperties = HashMultimap.create();
        mAdminConnection.get(mDb, SecurityOptions.SENSITIVE_PROPERTY_GROUPS)
                        .forEach(sp -> mProperties.put(sp.getGroup(), sp.getIRI()));
        // the default (ungrouped) sensitive properties are kept under the empty group
        Collection<IRI> aDefaultProps = mAdminConnection.get(mDb, SecurityOptions.SENSITIVE_PROPERTIES);
        if (!aDefaultProps.isEmpty()) {
            // The empty group gets a key only when defaults exist, because the multimap keeps no
            // key without values.
            mProperties.replaceValues("", aDefaultProps);
        }
    }

    @Override
    public Set<String> getGroups() {
        // Live key view that changes with later updates; groups left with no IRIs drop out.
        return mProperties.keySet();
    }

    @Override
    public Set<IRI> getProperties(final String theGroup) {
        // Copied so callers cannot modify the cache.
        return ImmutableSet.copyOf(mProperties.get(theGroup));
    }

    @Override
    public boolean removeGroup(final String theGroup) {
        if (mProperties.containsKey(theGroup)) {
            // Emptying the group drops its key, and the write-back then leaves that group out.
            setProperties(theGroup, Collections.emptySet());
            return true;
        }
        return false;
    }

    @Override
    public void setProperties(final String theGroup, final Set<IRI> theProperties) {
        mProperties.replaceValues(theGroup, theProperties);
        if ("".equals(theGroup)) {
            mAdminConnection.set(mDb, SecurityOptions.SENSITIVE_PROPERTIES, theProperties);
        } else {
            // Every named group is rewritten each time, e.g. groups a={x} and b={y} give two
            // group/IRI pairs even when only b changed.
            Set<SensitiveProperty> aSensitiveProperties = mProperties.entries().stream()
                                                                     .filter(e -> !"".equals(e.getKey()))
                                                                     .map(e -> new SensitiveProperty(e.getKey(), e.getValue()))
                                                                     .collect(Collectors.toSet());
            mAdminConnection.set(mDb, SecurityOptions.SENSITIVE_PROPERTY_GROUPS, aSensitiveProperties);
        }
    }
}
