/*
 * Names four test kinds: consistency, inconsistency, positive and negative entailment.
 */
package com.selrobex.drasator;

public enum ManifestTestType {
    Consistency,
    PositiveEntailment,
    Inconsistency,
    NegativeEntailment
}
