/*
 * Finds every EntityExtractorFactory class through the service loader once, when this class is
 * first initialised, and keeps one instance per extractor IRI in a static map that get reads.
 */
package com.selrobex.drasator.docs.nlp;

import com.selrobex.common.util.ClassServiceLoader;
import com.google.common.collect.Maps;
import com.drasator.stark.IRI;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry for entity extractors
 */
public class EntityExtractorRegistry {
    static final Logger LOGGER = LoggerFactory.getLogger(EntityExtractorRegistry.class);

    private static final Map<IRI, EntityExtractorFactory> EXTRACTOR_FACTORIES = Maps.newHashMap();

    static {
        ClassServiceLoader.classesOf(EntityExtractorFactory.class)
                .forEach(clazz -> {
                    try {
                        EntityExtractorFactory factory = clazz.newInstance();
                        // On a duplicate IRI, the later factory replaces the earlier one, and a
                        // warning names both classes.
                        EntityExtractorFactory prev = EXTRACTOR_FACTORIES.put(factory.getExtractorIRI(), factory);
                        if (prev != null) {
                            LOGGER.warn("Multiple entity extractors implementation detected for the same IRI ({}): {} and {}",
                                    factory.getExtractorIRI(), factory.getClass(), prev.getClass());
                        }
                        LOGGER.debug("Entity extractor {} registered", factory.getExtractorIRI());
                    } catch (Exception e) {
                        LOGGER.warn("Failed to register the following entity extractor: " + clazz.getName() + ", missing zero-argument public constructor?", e);
                    }
                });
    }

    /**
     * Returns null for an IRI with no registered factory.
     */
    public static EntityExtractorFactory get(IRI iri) {
        return EXTRACTOR_FACTORIES.get(iri);
    }
}
