/*
 * Maps extractor names to extractor classes and hands out one lazily created instance per name for
 * each manager. A static initializer fills two immutable name-to-class tables, one for RDF
 * extractors and one for text extractors, from fixed short aliases plus every class found by
 * service loading. Both public getters share one synchronized lookup that checks the per-instance
 * cache, falls back to the class table, and creates and caches an instance on first use. The
 * default name lists are only stored and handed back.
 */
package com.selrobex.drasator.docs.extraction;

import com.selrobex.common.util.ClassServiceLoader;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.docs.extraction.tika.TextRDFExtractor;
import com.selrobex.drasator.docs.extraction.tika.TikaMetadataExtractor;
import com.selrobex.drasator.docs.extraction.tika.TikaTextExtractor;
import com.selrobex.drasator.docs.nlp.impl.DictionaryLinkerRDFExtractor;
import com.selrobex.drasator.docs.nlp.impl.EntityLinkerRDFExtractor;
import com.selrobex.drasator.docs.nlp.impl.MentionRDFExtractor;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

/**
 * Manager for the various extractors that can be used to extract information from documents.
 */
public class ExtractorManager {

    /**
     * Built once in the static block and only read afterwards; keys are the short aliases plus the
     * full and simple class names of service-loaded classes.
     */
    private static ImmutableMap<String, Class<? extends RDFExtractor>> RDF_EXTRACTOR_CLASSES;
    private static ImmutableMap<String, Class<? extends TextExtractor>> TEXT_EXTRACTOR_CLASSES;
    static {
        ImmutableMap.Builder<String, Class<? extends RDFExtractor>> aRDFClassesBuilder = ImmutableMap.builder();
        ImmutableMap.Builder<String, Class<? extends TextExtractor>> aTextClassesBuilder  = ImmutableMap.builder();
        // Fixed aliases; for example "tika" resolves to TikaMetadataExtractor in this table but to
        // TikaTextExtractor in the text table.
        aRDFClassesBuilder.put("tika", TikaMetadataExtractor.class);
        aRDFClassesBuilder.put("none", NoneRDFExtractor.class);
        aRDFClassesBuilder.put("entities", MentionRDFExtractor.class);
        aRDFClassesBuilder.put("linker", EntityLinkerRDFExtractor.class);
        aRDFClassesBuilder.put("dictionary", DictionaryLinkerRDFExtractor.class);
        aRDFClassesBuilder.put("text", TextRDFExtractor.class);
        aTextClassesBuilder.put("tika", TikaTextExtractor.class);
        aTextClassesBuilder.put("none", NoneTextExtractor.class);

        // find all the RDFExtractors via ServiceLoading
        ClassServiceLoader.classesOf(RDFExtractor.class).forEach(aClass -> {
            // Each discovered class is registered under two keys. Guava's builder rejects
            // duplicate keys at build(), so two discovered classes sharing a simple name, or a
            // simple name equal to a fixed alias, would make class initialization fail.
            aRDFClassesBuilder.put(aClass.getName(), aClass);
            aRDFClassesBuilder.put(aClass.getSimpleName(), aClass);
        });

        // find all the TextExtractors via ServiceLoading
        ClassServiceLoader.classesOf(TextExtractor.class).forEach(aClass -> {
            aTextClassesBuilder.put(aClass.getName(), aClass);
            aTextClassesBuilder.put(aClass.getSimpleName(), aClass);
        });

        RDF_EXTRACTOR_CLASSES = aRDFClassesBuilder.build();
        TEXT_EXTRACTOR_CLASSES = aTextClassesBuilder.build();
    }

    /**
     * Created extractors keyed by the name they were requested under, so "tika" and the same
     * class's full name give two separate instances.
     */
    private Map<String, RDFExtractor> mRDFExtractors = new HashMap<>();

    private Map<String, TextExtractor> mTextExtractors = new HashMap<>();

    /**
     * Stored as given and not checked against the class tables.
     */
    private Iterable<String> mDefaultRDFExtractorNames;

    private Iterable<String> mDefaultTextExtractorNames;

    public ExtractorManager(final Iterable<String> theDefaultRDFExtractorNames, final Iterable<String> theDefaultTextExtractorNames) {
        mDefaultRDFExtractorNames = theDefaultRDFExtractorNames;
        mDefaultTextExtractorNames = theDefaultTextExtractorNames;
    }

    public RDFExtractor getRDFExtractor(String theExtractorName) {
        return getExtractor(theExtractorName, RDF_EXTRACTOR_CLASSES, mRDFExtractors);
    }

    public TextExtractor getTextExtractor(String theExtractorName) {
        return getExtractor(theExtractorName, TEXT_EXTRACTOR_CLASSES, mTextExtractors);
    }

    /**
     * Synchronized on the manager, so concurrent first requests for one name create a single
     * instance. An unknown name throws IllegalArgumentException and leaves the cache unchanged.
     */
    private synchronized <T> T getExtractor(String theExtractorName,
                                              Map<String, Class<? extends T>> theClasses,
                                              Map<String, T> theExtractorCache) {
        if (theExtractorCache.containsKey(theExtractorName)) {
            return theExtractorCache.get(theExtractorName);
        } else {
            Class<? extends T> aClass = theClasses.get(theExtractorName);
            if (aClass == null) {
                throw new IllegalArgumentException("Unknown extractor name: " + theExtractorName);
            } else {
                try {
                    // Needs an accessible no-argument constructor; on failure nothing is cached,
                    // so the next call tries again.
                    T aExtractor = aClass.newInstance();
                    theExtractorCache.put(theExtractorName, aExtractor);
                    return aExtractor;
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new DrasatorException(e);
                }
            }
        }
    }

    public Iterable<String> getDefaultRDFExtractorNames() {
        return mDefaultRDFExtractorNames;
    }

    public Iterable<String> getDefaultTextExtractorNames() {
        return mDefaultTextExtractorNames;
    }


}
