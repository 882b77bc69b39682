/*
 * Declares the option keys and defaults for a validation run. By default it returns at most 10
 * results, runs over the local context set, and restricts no shapes, nodes or constraints. Caching
 * is on by default.
 */
package com.selrobex.drasator.icv;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.ContextSets;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;

import java.util.Collection;
import java.util.Collections;

public interface ValidationOptions {
  
	int DEFAULT_COUNT_LIMIT = 10;
    int DEFAULT_TIME_LIMIT_SEC = 30;

    Option<Integer> COUNT_LIMIT = Option.create("countLimit", DEFAULT_COUNT_LIMIT);

    Option<Collection<IRI>> GRAPHS = Option.create("graph-uri", ContextSets.LOCAL);

    Option<Collection<IRI>> SHAPES = Option.create("shapes", Collections.emptyList());

    Option<Collection<Value>> NODES = Option.create("nodes", Collections.emptyList());

    Option<Collection<Constraint>> CONSTRAINTS = Option.create("constraints", Collections.emptyList());

	/**
	 * This option reuses the name of ICVOptions.SHACL_TARGET_CLASS, so both refer to the same
	 * option key.
	 */
	Option<Boolean> TARGET_CLASS_SIMPLE = Option.create(ICVOptions.SHACL_TARGET_CLASS.getName(), false);

    Option<Boolean> CACHING_ENABLED = Option.create("cache.enabled", true);
}
