/*
 * Holds the query hints that steer virtual graph planning. There are two registered hints whose
 * text values are parsed into enum constants, a hint-name constant for explain output, and two
 * hints that turn off virtual optimizers. Each registered hint's create matches the given text
 * against its enum's values via parseEnum and wraps the constant in a BaseHint under the hint's
 * name. create is declared to throw InvalidHintValue for text that cannot be parsed.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.drasator.query.hints.BaseHint;
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.query.hints.Hint;
import com.selrobex.drasator.query.hints.InvalidHintValue;
import com.selrobex.drasator.query.hints.RegisteredHint;
import com.selrobex.drasator.query.hints.Toggle;
import com.selrobex.drasator.virtual.vega.RelUnions;

public class VirtualHints {

    /**
     * Defines the strategy for resolving conflicting types when building unions from RowMappings of a VirtualRelation
     */
    public static final UnionStrategy UNION_STRATEGY = new UnionStrategy();

    /**
     * Enable or disable the virtual transparency feature.
     */
    public static final VirtualTransparency VIRTUAL_TRANSPARENCY = new VirtualTransparency();

    /**
     * If possible, explain the plan in terms of the target querying language (e.g. SQL)
     */
    public static final String EXPLAIN_FORMAT = "virtual.explain.format";

    public static final class UnionStrategy extends RegisteredHint.Abstract<RelUnions.UnionStrategy> {
        /**
         * The key under which users supply this hint; create reuses it so the built hint carries
         * the same name.
         */
        public static final String NAME = "vg.union.strategy";

        public UnionStrategy() {
            super(NAME, "How to translate to SQL when the fields for the returned solution can come " +
                        "from multiple mappings:\n" +
                        "coalesced: returns the fields from each mapping in its own field and null for all other fields.\n" +
                        "embedded: creates two fields for each result, one for the field\u2019s type and one for the field\u2019s value.");
        }

        @Override
        public Hint<RelUnions.UnionStrategy> create(String value) throws InvalidHintValue {
            // The accepted values are exactly the constants of RelUnions.UnionStrategy.
            return new BaseHint<>(NAME, parseEnum(NAME, value, RelUnions.UnionStrategy.values()));
        }
    }

    public static final class VirtualTransparency extends RegisteredHint.Abstract<Toggle> {
        /**
         * Same key as the virtual.transparency option; the value is a Toggle.
         */
        public static final String NAME = "virtual.transparency";

        public VirtualTransparency() {
            super(NAME, "Enables or disables the Virtual Transparency feature");
        }

        @Override
        public Hint<Toggle> create(final String value) throws InvalidHintValue{
            // The accepted values are exactly the constants of Toggle.
            return new BaseHint<>(NAME, parseEnum(NAME, value, Toggle.values()));
        }
    }

    /**
     * <p>Disables the virtual coalesce optimizer.</p>
     */
    public static final class DisableVirtualCoalesce extends CoreHints.DisableOptimizer {
        public DisableVirtualCoalesce() {
            // The name handed to DisableOptimizer; the two subclasses differ only in this string.
            super("virtual.coalesce");
        }
    }

    public static final class DisablePruneVirtualGraphJoins extends CoreHints.DisableOptimizer {
        public DisablePruneVirtualGraphJoins() {
            // Identifies this optimizer-disabling hint as virtual.prune.joins.
            super("virtual.prune.joins");
        }
    }
}
