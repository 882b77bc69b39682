package com.selrobex.drasator.reasoning.api;

import java.util.Arrays;

/**
 * Every constant except NONE and SAMEAS inherits the default isSchemaReasoning() of true.
 */
public enum ReasoningType {
    NONE {

        public boolean isSchemaReasoning(){
            return false;
        }
    },
    /** sameAs-schema reasoning */
    SAMEAS {

        public boolean isSchemaReasoning(){
            return false;
        }
    },
    /** RDFS Entailment Regime */
    RDFS,
    /** OWL 2 QL Entailment Regime */
    QL,
    /** OWL 2 EL Entailment Regime */
    EL,
    /** OWL 2 RL Entailment Regime */
    RL,
    /** OWL 2 DL Entailment Regime */
    DL,
    /** RDFS, QL, RL and EL + user-defined rules */
    SL;

    /**
     * Whether this reasoning type is schema reasoning
     * @return true for schema reasoning, false otherwise
     */
    public boolean isSchemaReasoning(){
        return true;
    }

    public static String labels() {
        // Arrays.toString yields "[NONE, SAMEAS, RDFS, QL, EL, RL, DL, SL]". Trimming the first
        // and last character drops the brackets. The order follows declaration order.
        String names = Arrays.toString(values());
        return names.substring(1, names.length() - 1);
    }
}
