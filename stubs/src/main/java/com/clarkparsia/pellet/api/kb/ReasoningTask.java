// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.kb.ReasoningTask
package com.clarkparsia.pellet.api.kb;

/**
 * The reasoning tasks a knowledge base performs.
 */
public enum ReasoningTask {
    CONSISTENCY,
    CLASSIFICATION,
    REALIZATION
}
