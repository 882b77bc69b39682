package com.selrobex.drasator.db.index.literals;

import com.selrobex.drasator.query.hints.BaseHint;
import com.selrobex.drasator.query.hints.Hint;
import com.selrobex.drasator.query.hints.InvalidHintValue;
import com.selrobex.drasator.query.hints.RegisteredHint;

/**
 * A collection of {@link com.selrobex.drasator.query.hints.RegisteredHint registered hints}
 * related to the {@link LiteralIndex literal index}.
 */
public class LiteralHints {

	/**
	 * A registered query hint with values from {@link com.selrobex.drasator.db.index.literals.LiteralHints.UseLiteralIndex.Strategy strategies}
	 * for using the {@link LiteralIndex}.
	 */
	public static final UseLiteralIndex USE_LITERAL_INDEX = new UseLiteralIndex();

	/**
	 * A hint indicating if the {@link ConsiderLiteralIndexAfterJO query rewrite rule}
	 * considering using the literal index should run aggressively always choosing the literal index rewriting,
	 * default value (based on a cost-comparison) or never.
	 */
	public static final class UseLiteralIndex extends RegisteredHint.Abstract<UseLiteralIndex.Strategy> {
		
		/**
		 * The hint shares the rule's name, "literal.index", so one key names both.
		 */
		public static final String NAME = ConsiderLiteralIndexAfterJO.NAME;
		
		/**
		 * AGGRESSIVE always takes the literal-index rewrite, DEFAULT compares costs, OFF disables
		 * the rule.
		 */
		public enum Strategy {
			AGGRESSIVE,
			DEFAULT,
			OFF
		}
		
		public UseLiteralIndex() {
			super(ConsiderLiteralIndexAfterJO.NAME, "Specifies if the optimizer should try to use the literal index, e.g. for numbers, if available");
		}

		@Override
		public Hint<Strategy> create(final String value) throws InvalidHintValue {
			// The value must match a Strategy constant. Anything else raises InvalidHintValue.
			return new BaseHint<>(ConsiderLiteralIndexAfterJO.NAME, parseEnum(ConsiderLiteralIndexAfterJO.NAME, value, Strategy.values()));
		}
	}
}
