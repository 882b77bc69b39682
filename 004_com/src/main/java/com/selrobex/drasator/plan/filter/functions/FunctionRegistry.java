/*
 * Provides one shared, case-insensitive lookup from function names to definitions, built once when
 * Instance is created. Function and Aggregate implementations come from a Guice injector; if
 * creating the full module fails, only the SPARQL built-ins are used. Each name is stored
 * lowercased, and names containing a colon are also registered under their local name unless that
 * local name is ambiguous. Callers use get(name) for the definition or get(name, args) for a ready
 * expression.
 */
package com.selrobex.drasator.plan.filter.functions;

import com.selrobex.common.inject.Injectors;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.filter.Expression;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.drasator.stark.Values;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface FunctionRegistry extends Iterable<FunctionDefinition> {
    FunctionRegistry Instance = new FunctionRegistry() {
        private final ImmutableMap<String, FunctionDefinition> mFunctions;

        {
            final Logger LOGGER = LoggerFactory.getLogger(FunctionRegistry.class);
            Injector aInjector;

            try {
                aInjector = Guice.createInjector(new FunctionRegistryModule());
            }
            catch (Exception e) {
                // Fallback so built-in functions remain available when the full module cannot be
                // created.
                aInjector = Guice.createInjector(new SPARQLFunctions());
                LOGGER.error("There was an error loading the functions for the query engine, using only built-ins", e);
            }

            Map<String, AtomicFunctionDefinition> aBuilder = Maps.newHashMap();
            // Local names claimed by two functions without precedence; these are removed after all
            // functions are registered.
            Set<String> ambiguousLocalNames = new HashSet<>();

            try {
                Iterable<Function> aFunctions = Iterables.concat(Injectors.instancesOf(aInjector, Function.class),
                                                                 Injectors.instancesOf(aInjector, Aggregate.class));

                for (Function aFunc : aFunctions) {
                    final AtomicFunctionDefinition aDefn = new AtomicFunctionDefinition(aFunc);
                    for (String aName : aFunc.getNames()) {
                        final String aLowerCaseName = aName.toLowerCase();
                        final FunctionDefinition aPrevFunc = aBuilder.get(aLowerCaseName);
                        // For a full name, the first function registered keeps it; later ones with
                        // the same lowercased name are skipped.
                        if(aPrevFunc != null) {
                            LOGGER.warn("Multiple functions with same name '{}', ignoring implementation {}", aLowerCaseName, aFunc.getClass());
                        } else {
                            aBuilder.put(aLowerCaseName, aDefn);
                        }

                        // Names containing a colon are parsed as IRIs and also offered under their
                        // lowercased local name.
                        if (aName.contains(":")) {
                            String localName = Values.iri(aName).localName();
                            final FunctionDefinition other = aBuilder.get(localName.toLowerCase());
                            // A function whose several names share a local name does not conflict
                            // with itself.
                            if (other != null && other != aDefn) {
                                //there is already another, different function with the same local name
                                //if this one is on the xsd: or xpath/math namespace, it wins
                                //if 'other' is one of those, then it already won
                                //otherwise neither function gets to associate with that name
                                if (hasNamespacePrecedence(aDefn)) {
                                    // This put replaces whatever held the key, including a
                                    // function registered under that plain name.
                                    aBuilder.put(localName.toLowerCase(), aDefn);
                                } else if (!hasNamespacePrecedence(other)) {
                                    LOGGER.warn("Local name conflict prohibits calling unqualified functions {} {}", aName, other.getNames().get(0));
                                    // A name marked here is dropped at the end even if a later
                                    // function with precedence claims it.
                                    ambiguousLocalNames.add(localName.toLowerCase());
                                }
                            } else {
                                // no other function using that local name, or other is the same as this function
                                aBuilder.put(localName.toLowerCase(), aDefn);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Functions registered before the failure stay available.
                LOGGER.error("There was an error while creating the functions for the query engine", e);
            }

            ambiguousLocalNames.forEach(aBuilder::remove);
            mFunctions = ImmutableMap.copyOf(aBuilder);
        }

        @Override
        public FunctionDefinition get(final String theURI) {
            // Lowercasing the query matches the lowercased keys, so lookup ignores case; an
            // unknown name gives null.
            return mFunctions.get(theURI.toLowerCase());
        }

        @Override
        public Iterator<FunctionDefinition> iterator() {
            return mFunctions.values().iterator();
        }

        private boolean hasNamespacePrecedence(FunctionDefinition f) {
            // Precedence goes to a definition having any name in the XML Schema or XPath math
            // function namespaces.
            return f.getNames().stream()
                    .anyMatch(n -> n.startsWith("http://www.w3.org/2001/XMLSchema#")
                                   || n.startsWith("http://www.w3.org/2005/xpath-functions/math#"));
        }

        final class FunctionRegistryModule extends AbstractModule {
            @Override
            protected void configure() {
                Injectors.install(binder(), Function.class);
                Injectors.install(binder(), Aggregate.class);
                install(new SPARQLFunctions());
            }
        }
    };

    FunctionDefinition get(final String theURI);

    default Expression get(final String theURI, final List<Expression> theArgs) {
        final FunctionDefinition aFunc = get(theURI);
        if(aFunc == null) {
            // Unknown names fail here instead of returning null to the caller.
            throw new UnsupportedOperationException("Unrecognized function: " + theURI);
        }
        return aFunc.getExpression(theArgs);
    }
}
