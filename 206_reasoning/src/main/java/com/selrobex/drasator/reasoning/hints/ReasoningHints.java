/*
 * Defines three query hints: reasoning on or off, the rewriting strategy, and how far to push
 * patterns under reasoning operators. Each is a subclass of RegisteredHint.Abstract that passes a
 * name and help text to its parent. Each create turns the raw hint text into one of an enum's
 * constants through parseEnum and wraps it in a BaseHint under that hint's name. Text that is not
 * allowed surfaces as InvalidHintValue.
 */
package com.selrobex.drasator.reasoning.hints;

import com.selrobex.drasator.query.hints.BaseHint;
import com.selrobex.drasator.query.hints.Hint;
import com.selrobex.drasator.query.hints.InvalidHintValue;
import com.selrobex.drasator.query.hints.RegisteredHint;
import com.selrobex.drasator.query.hints.Toggle;
import com.selrobex.drasator.reasoning.RewritingStrategy;

/**
 * @see {@link RegisteredHint}
 */
public class ReasoningHints {

    /**
     * One shared instance per hint. The subclasses add no instance fields of their own.
     */
    public static final Reasoning REASONING = new Reasoning();
    public static final Rewriting REWRITING_STRATEGY = new Rewriting();
    public static final PushReasoning PUSH_REASONING = new PushReasoning();

    public static final class Reasoning extends RegisteredHint.Abstract<Toggle> {
        public static final String NAME = "reasoning";

        public Reasoning() {
            super(NAME, "Specifies whether query rewriting is on or off for this group graph pattern");
        }

        @Override
        public Hint<Toggle> create(String value) throws InvalidHintValue {
            // The allowed values are exactly the Toggle constants, and the hint's name goes along
            // so a failure can say which hint was wrong.
            return new BaseHint<>(NAME, parseEnum(NAME, value, Toggle.values()));
        }

        /**
         * Only this hint overrides the method to return true. The other two keep whatever
         * RegisteredHint.Abstract returns.
         */
        @Override
        public boolean retainedAfterTermReplacement() {
            return true;
        }
    }

    /**
     * Options specifying the way how query rewriting is going to be done
     */
    public static final class Rewriting extends RegisteredHint.Abstract<RewritingStrategy> {
        /**
         * The text is the same as the reasoning.rewriting database option key in ReasoningOptions,
         * and both take RewritingStrategy values.
         */
        public static final String NAME = "reasoning.rewriting";

        public Rewriting() {
            super(NAME,
                  "Specifies how query rewriting should be done:\n" +
                  "per_scope: all triple patterns as a group (default)\n" +
                  "per_pattern: each triple pattern individually (results in smaller rewritings in some cases)");
        }

        @Override
        public Hint<RewritingStrategy> create(String value) throws InvalidHintValue {
            return new BaseHint<>(NAME, parseEnum(NAME, value, RewritingStrategy.values()));
        }
    }

    public static final class PushReasoning extends RegisteredHint.Abstract<PushReasoning.Strategy> {
        public static final String NAME = "push.reasoning";

        /**
         * The help text in the constructor lists these three constants in lower case: aggressive,
         * default and off.
         */
        public enum Strategy {
            AGGRESSIVE,
            DEFAULT,
            OFF
        }

        public PushReasoning() {
            super(NAME,
                  "Specifies how the optimizer should try to patterns under reasoning " +
                  "operators like '?s rdf:type ?type':\n" +
                  "aggressive: always push the one which looks the most selective\n" +
                  "default: the optimizer will decide based on any available criteria\n" +
                  "off: the optimization is off");
        }

        @Override
        public Hint<Strategy> create(String value) throws InvalidHintValue {
            return new BaseHint<>(NAME, parseEnum(NAME, value, Strategy.values()));
        }
    }

}
