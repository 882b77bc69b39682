/*
 * Option keys with defaults for integrity constraint validation. Each Option pairs a string key
 * with a default value. Both count limits default to Integer.MAX_VALUE. Validated graphs default
 * to ContextSets.LOCAL. Shapes, shape graphs, nodes and constraints default to empty collections.
 * The simple target-class option starts off and caching starts on.
 */
package com.selrobex.drasator.icv;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.ContextSets;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;

import java.util.Collection;
import java.util.Collections;

/**
 * Options for integrity constraint validation.
 */
public interface ValidationOptions {

	Option<Integer> COUNT_LIMIT = Option.create("countLimit", Integer.MAX_VALUE);

	Option<Collection<IRI>> GRAPHS = Option.create("graph-uri", ContextSets.LOCAL);

	Option<Collection<IRI>> SHAPES = Option.create("shapes", Collections.emptyList());

	Option<Collection<IRI>> SHAPE_GRAPHS = Option.create("shacl.shape.graphs", Collections.emptyList());

	Option<Collection<Value>> NODES = Option.create("nodes", Collections.emptyList());

	Option<Collection<Constraint>> CONSTRAINTS = Option.create("constraints", Collections.emptyList());

	Option<Boolean> TARGET_CLASS_SIMPLE = Option.create("shacl.targetClass.simple", false);

	Option<Integer> COUNT_LIMIT_PER_SHAPE = Option.create("shacl.violation.limit.shape", Integer.MAX_VALUE);

	/**
	 * Whether a cache node holding the validated graph may answer instead of the database
	 */
	Option<Boolean> CACHING_ENABLED = Option.create("cache.enabled", true);
}
