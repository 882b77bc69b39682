/*
 * Supplies Guice with an immutable set of Driver objects, copied once at construction from an
 * optionally bound set and returned unchanged by every get call.
 */
package com.selrobex.drasator.api;

import com.selrobex.common.inject.OptionalConstructorParam;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Collections;
import java.util.Set;

final class DriversProvider implements Provider<ImmutableSet<Driver>> {
    private final ImmutableSet<Driver> mDrivers;

    @Inject
    DriversProvider(OptionalConstructorParam<Set<Driver>> theDrivers) {
        // When no set is bound, this falls back to an empty set, so get returns an empty set.
        Set<Driver> aDrivers = theDrivers.or(Collections.emptySet());
        mDrivers = ImmutableSet.copyOf(aDrivers);
    }

    @Override
    public ImmutableSet<Driver> get() {
        return mDrivers;
    }
}
