/*
 * Fills a static list of PrePlanningQueryRewriter instances once, at class initialization, by
 * instantiating each class found through ClassServiceLoader with its no-argument constructor. A
 * class that fails to instantiate is logged and skipped rather than stopping initialization.
 */
package com.selrobex.drasator.plan.parser;

import com.selrobex.common.util.ClassServiceLoader;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrePlanningQueryRewriters {

    static final Logger LOGGER = LoggerFactory.getLogger(PrePlanningQueryRewriters.class);

    static List<PrePlanningQueryRewriter> REGISTRY = new ArrayList<>();

    static {

        // automatically register using CSL
        ClassServiceLoader.classesOf(PrePlanningQueryRewriter.class)
            .forEach(aClass -> {
                try {
                    REGISTRY.add(aClass.newInstance());
                } catch (Exception theE) {
                    LOGGER.warn("Failed to register rewriter " + aClass.getName(), theE);
                }
            });

    }
}
