/*
 * Resolves extractor names to RDF or text extractor instances, creating each one lazily and
 * caching it per manager. Names come from two static registries built once when the class loads:
 * the fixed entries "tika" and "none", plus every class the service loader finds, registered under
 * both its full and simple name. Callers ask for an extractor by name through the two public
 * getters, which share one synchronized lookup. The default name lists are only stored and handed
 * back; the manager never uses them itself.
 */
package com.selrobex.drasator.docs.extraction;

import com.selrobex.common.util.ClassServiceLoader;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.docs.extraction.tika.TikaMetadataExtractor;
import com.selrobex.drasator.docs.extraction.tika.TikaTextExtractor;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

public class ExtractorManager {

	private static ImmutableMap<String, Class<? extends RDFExtractor>> RDF_EXTRACTOR_CLASSES;
	private static ImmutableMap<String, Class<? extends TextExtractor>> TEXT_EXTRACTOR_CLASSES;

	static {
		ImmutableMap.Builder<String,Class<? extends RDFExtractor>> aRDFClassesBuilder = ImmutableMap.builder();
		ImmutableMap.Builder<String,Class<? extends TextExtractor>> aTextClassesBuilder = ImmutableMap.builder();
		aRDFClassesBuilder.put("tika", TikaMetadataExtractor.class);
		aRDFClassesBuilder.put("none", NoneRDFExtractor.class);
		aTextClassesBuilder.put("tika", TikaTextExtractor.class);
		aTextClassesBuilder.put("none", NoneTextExtractor.class);
		// Each discovered class gets two keys, for example com.x.MyExtractor and MyExtractor.
		// Guava's build() rejects duplicate keys, so a discovered simple name equal to "tika",
		// "none" or another discovered class's name makes class initialization fail.
		ClassServiceLoader.classesOf(RDFExtractor.class).forEach(aClass -> {
			aRDFClassesBuilder.put(aClass.getName(), aClass);
			aRDFClassesBuilder.put(aClass.getSimpleName(), aClass);
		});
		ClassServiceLoader.classesOf(TextExtractor.class).forEach(aClass -> {
			aTextClassesBuilder.put(aClass.getName(), aClass);
			aTextClassesBuilder.put(aClass.getSimpleName(), aClass);

		});
		RDF_EXTRACTOR_CLASSES = aRDFClassesBuilder.build();
		TEXT_EXTRACTOR_CLASSES = aTextClassesBuilder.build();
	}

	private Map<String,RDFExtractor> mRDFExtractors;
	private Map<String,TextExtractor> mTextExtractors;
	private Iterable<String> mDefaultRDFExtractorNames;
	private Iterable<String> mDefaultTextExtractorNames;


	public ExtractorManager(Iterable<String> theDefaultRDFExtractorNames, Iterable<String> theDefaultTextExtractorNames) {
		mRDFExtractors = new HashMap<>();
		mTextExtractors = new HashMap<>();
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
	 * Synchronized so that concurrent lookups on one manager neither race on the HashMap caches
	 * nor create two instances for one name. Instances are cached by the name asked for, so a
	 * class reachable by its full and its simple name yields two separate instances. The class
	 * needs an accessible no-argument constructor; instantiation failures are wrapped in
	 * DrasatorException, and an unknown name throws before anything is cached.
	 */
	private synchronized <T> T getExtractor(
			String theExtractorName,
			Map<String, Class<? extends T>> theClasses,
			Map<String, T> theExtractorCache) {
		if (theExtractorCache.containsKey(theExtractorName)) {
			return theExtractorCache.get(theExtractorName);
		}
		Class<? extends T> aClass = theClasses.get(theExtractorName);
		if (aClass == null) {
			throw new IllegalArgumentException("Unknown extractor name: " + theExtractorName);
		}
		try {
			T aExtractor = aClass.newInstance();
			theExtractorCache.put(theExtractorName, aExtractor);
			return aExtractor;
		} catch (InstantiationException | IllegalAccessException e) {
			throw new DrasatorException(e);
		}
	}

	public Iterable<String> getDefaultRDFExtractorNames() {
		return mDefaultRDFExtractorNames;
	}

	public Iterable<String> getDefaultTextExtractorNames() {
		return mDefaultTextExtractorNames;
	}

}
