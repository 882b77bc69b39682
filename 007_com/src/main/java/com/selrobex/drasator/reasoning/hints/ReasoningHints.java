/*
 * Defines the reasoning-related query hints as five shared instances, each a
 * RegisteredHint.Abstract built with a fixed NAME and a help text. Every create call turns a raw
 * string into a typed hint in the same way: parseEnum matches it against an enum's values under
 * the hint's name, and the match is wrapped with NAME in a BaseHint. Three of the five hints
 * declare that they are kept after term replacement.
 */
package com.selrobex.drasator.reasoning.hints;

import com.selrobex.drasator.query.hints.BaseHint;
import com.selrobex.drasator.query.hints.Hint;
import com.selrobex.drasator.query.hints.InvalidHintValue;
import com.selrobex.drasator.query.hints.RegisteredHint;
import com.selrobex.drasator.query.hints.Toggle;
import com.selrobex.drasator.reasoning.RewritingStrategy;

public class ReasoningHints {

	/**
	 * Built once when the class loads and shared by every caller, so these instances must not hold
	 * per-query state.
	 */
	public static final Reasoning REASONING = new Reasoning();
	public static final Rewriting REWRITING_STRATEGY   = new Rewriting();
	public static final PushReasoning PUSH_REASONING       = new PushReasoning();
	public static final ReasoningDistinct REASONING_DISTINCT      = new ReasoningDistinct();
	public static final ReduceRedundancy REASONING_PRUNE_REDUNDANCY = new ReduceRedundancy();

	/**
	 * The value type is the RewritingStrategy enum, so the accepted strings follow its constants
	 * rather than this help text.
	 */
	public static final class Rewriting extends RegisteredHint.Abstract<RewritingStrategy> {

		public static final String NAME = "reasoning.rewriting";

		public Rewriting() {
			super(NAME, "Specifies how query rewriting should be done:\n" +
					"per_scope: all triple patterns as a group (default)\n" +
					"per_pattern: each triple pattern individually (results in smaller rewritings in some cases)");
		}

		@Override
		public Hint<RewritingStrategy> create(final String value) throws InvalidHintValue {
			// NAME is passed to parseEnum as well as to BaseHint, so a value that fails to parse
			// is reported against this hint's name.
			return new BaseHint<>(NAME, parseEnum(NAME, value, RewritingStrategy.values()));
		}
	}

	public static final class PushReasoning extends RegisteredHint.Abstract<PushReasoning.Strategy> {
		/**
		 * Three modes, ranging from always pushing the most selective pattern to switching the
		 * optimization off.
		 */
		public static enum Strategy { AGGRESSIVE, DEFAULT, OFF }

		public static final String NAME = "push.reasoning";

		public PushReasoning() {
			super(NAME, "Specifies how the optimizer should try to patterns under reasoning operators like '?s rdf:type ?type':\n" +
					"aggressive: always push the one which looks the most selective\n" +
					"default: the optimizer will decide based on any available criteria\n" +
					"off: the optimization is off");
		}

		@Override
		public Hint<Strategy> create(final String value) throws InvalidHintValue {
			return new BaseHint<>(NAME, parseEnum(NAME, value, Strategy.values()));
		}
	}

	/**
	 * Whether query rewriting is on or off for a group graph pattern.
	 */
	public static final class Reasoning extends RegisteredHint.Abstract<Toggle> {

		public static final String NAME = "reasoning";

		public Reasoning() {
			super(NAME, "Specifies whether query rewriting is on or off for this group graph pattern");
		}

		@Override
		public Hint<Toggle> create(final String value) throws InvalidHintValue {
			return new BaseHint<>(NAME, parseEnum(NAME, value, Toggle.values()));
		}

		/**
		 * Returning true keeps this hint when terms are replaced; Rewriting and PushReasoning do
		 * not override this and keep the inherited answer.
		 */
		@Override
		public boolean retainedAfterTermReplacement() {
			return true;
		}
	}

	/**
	 * An on/off Toggle that controls whether DISTINCT is added over the query plan.
	 */
	public static final class ReasoningDistinct extends RegisteredHint.Abstract<Toggle> {

		public static final String NAME = "reasoning.distinct";

		public ReasoningDistinct() {
			super(NAME, "If off, the reasoner will not place a DISTINCT operator on top of the query plan");
		}

		@Override
		public Hint<Toggle> create(final String value) throws InvalidHintValue {
			return new BaseHint<>(NAME, parseEnum(NAME, value, Toggle.values()));
		}

		@Override
		public boolean retainedAfterTermReplacement() {
			return true;
		}
	}

	/**
	 * An on/off Toggle that controls pruning of patterns joined more than once in the rewritten
	 * query.
	 */
	public static final class ReduceRedundancy extends RegisteredHint.Abstract<Toggle> {

		public static final String NAME = "reasoning.redundancy.prune";

		public ReduceRedundancy() {
			super(NAME, "If off, the reasoner will not try to reduce the rewritten query by pruning patterns joined multiple times");
		}

		@Override
		public Hint<Toggle> create(final String value) throws InvalidHintValue {
			return new BaseHint<>(NAME, parseEnum(NAME, value, Toggle.values()));
		}

		@Override
		public boolean retainedAfterTermReplacement() {
			return true;
		}
	}
}
