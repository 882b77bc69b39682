/*
 * Builds, once in a static anonymous instance, a case-insensitive map from function names to
 * definitions: a Guice injector is created, every bound Function and Aggregate is collected, and
 * each is registered under every name it reports and, for names containing a colon, also under the
 * IRI's local name. Exact-name clashes keep the first definition seen; local-name clashes favour
 * the XML Schema and XPath math namespaces, and otherwise the local name is dropped. The default
 * three-argument get throws for unknown names and otherwise lets the definition build the
 * expression.
 */
package com.selrobex.drasator.plan.filter.functions;

import com.selrobex.common.inject.Injectors;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.drasator.stark.Values;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A registry of {@code FunctionExpression}s, backed by an injection; when this registry is created it will also create the function expressions from the injector that has a {@link FunctionRegistryModule}
 *
 */
public interface FunctionRegistry extends Iterable<FunctionDefinition> {

    public static FunctionRegistry Instance = new FunctionRegistry() {

		{
			Logger LOGGER = LoggerFactory.getLogger(FunctionRegistry.class);
			Injector aInjector;
			try {
				// If building the full module fails with any Throwable, a second injector with
				// only SPARQLFunctions is built so the registry still holds those functions.
				aInjector = Guice.createInjector(new Module[] { new FunctionRegistryModule() });
			}
			catch (Throwable e) {
				LOGGER.error("There was an error loading the functions for the query engine, using only built-ins", e);
				aInjector = Guice.createInjector(new Module[] { new SPARQLFunctions() });
			}

			Map<String, AtomicFunctionDefinition> aBuilder = Maps.newHashMap();
			final Set<String> ambiguousLocalNames = new HashSet<>();
			try {
				Iterable<Function> aFunctions = Iterables.concat(Injectors.instancesOf(aInjector, Function.class), Injectors.instancesOf(aInjector, Aggregate.class));
				for (Function aFunc : aFunctions) {
					AtomicFunctionDefinition aDefn = new AtomicFunctionDefinition(aFunc);
					for (String aName : aFunc.getNames()) {
						// Keys are lowercased here and in get, so "STR" and "str" reach the same
						// entry.
						String aLowerCaseName = aName.toLowerCase();
						FunctionDefinition aPrevFunc = aBuilder.get(aLowerCaseName);
						// The first definition stored under a name wins, so which one is kept
						// follows the injector's iteration order.
						if (aPrevFunc != null) {
							LOGGER.warn("Multiple functions with same name '{}', ignoring implementation {}", aLowerCaseName, aFunc.getClass());
						}
						else {
							aBuilder.put(aLowerCaseName, aDefn);
						}

						// if this is a fully qualified name we want to detect unqualified naming conflicts and fail appropriately
						if (aName.contains(":")) {
							final String localName = Values.iri(aName).localName();
							final FunctionDefinition other = aBuilder.get(localName.toLowerCase());
							// other == aDefn covers one function that lists several qualified
							// names sharing a local name.
							if(other == null || other == aDefn) {
								aBuilder.put(localName.toLowerCase(), aDefn);
							} else{
								// A definition from a precedence namespace overwrites the local
								// name; if only the existing one has precedence it is kept without
								// a warning; if neither does, the name is marked ambiguous.
								if (hasNamespacePrecedence(aDefn)){
									aBuilder.put(localName.toLowerCase(), aDefn);
								} else if(!hasNamespacePrecedence(other)) {
									LOGGER.warn("Local name conflict prohibits calling unqualified functions {} {}", aName, other.getNames().get(0));
									// Removal happens after the loop, so the key goes even if
									// something else set it later, including a function registered
									// directly under that plain name.
									ambiguousLocalNames.add(localName.toLowerCase());
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// An exception stops registration partway, but the entries gathered so far are
				// still published.
				LOGGER.error("There was an error while creating the functions for the query engine", e);
			}

			// remove any local names that had conflicts
			ambiguousLocalNames.forEach(aBuilder::remove);

			mFunctions = ImmutableMap.copyOf(aBuilder);
		}
		/**
		 * The registered functions, keyed by lower-case name
		 *
		 */
		private final ImmutableMap<String, FunctionDefinition> mFunctions;


		@Override
		public FunctionDefinition get(final String theURI) {
			// The request is lowercased to match the stored keys; a null name throws from
			// toLowerCase.
			return mFunctions.get(theURI.toLowerCase());
		}

		@Override
		public Iterator<FunctionDefinition> iterator() {
			return mFunctions.values().iterator();
		}

		private boolean hasNamespacePrecedence(final FunctionDefinition f) {
			// True when any of the definition's names lies in one of the two namespaces.
			return f.getNames().stream()
					.anyMatch(n -> n.startsWith("http://www.w3.org/2001/XMLSchema#")
								   || n.startsWith("http://www.w3.org/2005/xpath-functions/math#"));
		}

		final class FunctionRegistryModule extends AbstractModule {

			@Override
			protected void configure() {
				// Function expressions will be registered in the process, so they must be installed
				Injectors.install(binder(), Function.class);
				// Aggregates are installed next to functions because the constructor collects
				// instances of both.
				Injectors.install(binder(), Aggregate.class);

				install(new SPARQLFunctions());
			}
		}
	};

	FunctionDefinition get(String theURI);

	default Expression get(final String theURI, final List<Expression> theArgs, Supplier<Variable> theVarSupplier) {
		FunctionDefinition aFunc = get(theURI);
		if (aFunc == null) {
			// An unknown name throws instead of returning null, so callers never receive a null
			// expression.
			throw new UnsupportedOperationException("Unrecognized function: " + theURI);
		}
		return aFunc.getExpression(theArgs, theVarSupplier);
	}

}
