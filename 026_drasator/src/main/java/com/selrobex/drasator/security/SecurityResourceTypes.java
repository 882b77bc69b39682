package com.selrobex.drasator.security;

import com.google.common.collect.Maps;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An extensible registry of resource types.
 *
 * @see SecurityResourceType
 *
 */
public final class SecurityResourceTypes {

    private static final Logger LOGGER = LoggerFactory.getLogger(SecurityResourceTypes.class);

    /**
     * A plain HashMap with no synchronization. Core types are loaded in the static block, so a
     * later type with the same id but unequal to the core one is never stored.
     */
    private static final Map<String, SecurityResourceType> TYPE_MAP = Maps.newHashMap();

    static {
        for (final CoreResourceType aType : CoreResourceType.values()) {
            TYPE_MAP.put(aType.id(), aType);
        }
    }

    /**
     * Registers a<code>SecurityResourceType</code>.  If a resource type with the specified id has already been registered, this
     * resource type will not be.
     *
     * @param theType new resource type to register.
     */
    public static void register(final SecurityResourceType theType) {
        // First registration wins. Registering an equal type again just overwrites it with itself.
        // An unequal type with a taken id is logged and dropped.
        if (TYPE_MAP.containsKey(theType.id()) && !TYPE_MAP.get(theType.id()).equals(theType)) {
            LOGGER.warn("{} cannot be registered, there is already an existing type with the id {}.", theType, theType.id());
            return;
        }

        TYPE_MAP.put(theType.id(), theType);
    }

    /**
     * Returns null for an unknown name.
     */
    public static SecurityResourceType get(final String theName) {
        final SecurityResourceType aResult = TYPE_MAP.get(theName);
        if (aResult != null) {
            return aResult;
        }

        return null;
    }

    /**
     * Return the Iterable containing all known <code>SecurityResourceType</code>s.
     *
     * @return the Iterable containing all known <code>SecurityResourceType</code>s.
     */
    public static Iterable<SecurityResourceType> types() {
        // A live view of the map, so later registrations show up in it.
        return TYPE_MAP.values();
    }
}
