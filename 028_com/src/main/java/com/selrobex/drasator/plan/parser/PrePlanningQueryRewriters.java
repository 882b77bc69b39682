/*
 * Keeps a registry of rewriters found by the class service loader and applies them in registry
 * order, each receiving the previous one's output.
 */
package com.selrobex.drasator.plan.parser;

import com.selrobex.common.util.ClassServiceLoader;
import com.selrobex.drasator.plan.Plan;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides an extension point for the query rewriters that are invoked before planning is started.
 */
public class PrePlanningQueryRewriters {
    static final Logger LOGGER = LoggerFactory.getLogger(PrePlanningQueryRewriters.class);
    static List<PrePlanningQueryRewriter> REGISTRY = new ArrayList<>();

    static {
        ClassServiceLoader.classesOf(PrePlanningQueryRewriter.class)
            .forEach(aClass -> {
                try {
                    // Each class needs an accessible no-argument constructor; a class that fails
                    // to instantiate is logged and left out, and loading continues.
                    REGISTRY.add((PrePlanningQueryRewriter) aClass.newInstance());
                } catch (Exception theE) {
                    LOGGER.warn("Failed to register rewriter " + aClass.getName(), theE);
                }
            });
    }

    /**
     * An empty registry returns the input plan unchanged.
     */
    public static Plan applyRewriters(Plan thePlan) {
        Plan aPlan = thePlan;
        for (PrePlanningQueryRewriter rewriter : REGISTRY) {
            aPlan = rewriter.rewrite(aPlan);
        }
        return aPlan;
    }
}
