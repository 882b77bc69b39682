/*
 * Keeps a single static HashMap from type id to generic security resource type. A static block
 * fills it with the stock types, and register adds more. get looks a type up by id, and getTypes
 * exposes the map's live values.
 */
package com.selrobex.drasator.security;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

public final class GenericSecurityResourceTypeRegistry {
	private static final Map<String, GenericSecurityResourceType> TYPE_MAP = Maps.newHashMap();
	static {
		TYPE_MAP.put(DrasatorGenericSecurityResourceType.DATABASE.id(), DrasatorGenericSecurityResourceType.DATABASE);
        TYPE_MAP.put(DrasatorGenericSecurityResourceType.DATABASE_METADATA.id(), DrasatorGenericSecurityResourceType.DATABASE_METADATA);
        TYPE_MAP.put(DrasatorGenericSecurityResourceType.DATABASE_ADMIN.id(), DrasatorGenericSecurityResourceType.DATABASE_ADMIN);
		TYPE_MAP.put(DrasatorGenericSecurityResourceType.NAMED_GRAPH.id(), DrasatorGenericSecurityResourceType.NAMED_GRAPH);
        TYPE_MAP.put(DrasatorGenericSecurityResourceType.ALL.id(), DrasatorGenericSecurityResourceType.ALL);
	}

	public static void register(final GenericSecurityResourceType theType) {
		// A type whose id is already present replaces the earlier entry, because put overwrites by
		// key.
		TYPE_MAP.put(theType.id(), theType);
	}

	public static GenericSecurityResourceType get(final String theName) {
		// The lookup runs before the null check. A null name then throws IllegalArgumentException,
		// while an unknown non-null name returns null.
		GenericSecurityResourceType result = TYPE_MAP.get(theName);
		if (theName != null) {
			return result;
		}
		throw new IllegalArgumentException("Invalid generic security resource type name");
	}

    /**
     * @return the registered types of generic security resources.
     */
	public static Collection<GenericSecurityResourceType> getTypes() {
		// Returns the map's values view rather than a copy, so types registered later appear in a
		// collection already handed out.
		return TYPE_MAP.values();
	}
}
