/*
 * Builds a case-insensitive map from name to Function, once. The enum constant's constructor asks
 * a Guice injector built from the nested module for every bound Function and files each one under
 * the lower-cased form of each of its names. get lower-cases lookups the same way.
 */
package com.selrobex.drasator.plan.filter.functions;

import com.selrobex.common.inject.Injectors;
import com.selrobex.common.util.ServiceLoaders;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A registry which contains all of the available functions which can be applied in an evaluation.
 *
 */
public enum FunctionRegistry implements Iterable<Function> {
	
	Instance;
	
	private final ImmutableMap<String, Function> mFunctions;	
	
	private FunctionRegistry() {

		// Local because an enum constructor may not read the enum's own non-constant static
		// fields.
		Logger LOGGER = LoggerFactory.getLogger(FunctionRegistry.class);
		
		Injector aInjector = Guice.createInjector(new FunctionRegistryModule());	
		
		Map<String, Function> aBuilder = Maps.newHashMap();
		
		for (Function aFunc : Injectors.instancesOf(aInjector, Function.class)) {
			for (String aName : aFunc.getNames()) {
				String aLowerCaseName = aName.toLowerCase();
				Function aPrevFunc = aBuilder.get(aLowerCaseName);
				// The first function filed under a name keeps it; a later one loses only that name
				// and may keep its others.
				if (aPrevFunc != null) {
					LOGGER.warn("Multiple functions with same name '{}', ignoring implementation {}", aLowerCaseName, aFunc.getClass());
				}
				else {
					aBuilder.put(aLowerCaseName, aFunc);
				}
			}
		}
		
		mFunctions = ImmutableMap.copyOf(aBuilder);
	}

	public Function get(final String theURI) {
		return mFunctions.get(theURI.toLowerCase());
	}

	@Override
	public Iterator<Function> iterator() {
		// A function filed under several names appears once per name.
		return mFunctions.values().iterator();
	}
	
	private static final class FunctionRegistryModule extends AbstractModule {
		
		protected void configure() {
			
			ServiceLoaders.install(binder(), Function.class);
			
			install(new SPARQLFunctions());
		}
		
	}
}
