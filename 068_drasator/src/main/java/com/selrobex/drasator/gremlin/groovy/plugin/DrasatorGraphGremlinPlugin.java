/*
 * Gremlin console plugin that adds import statements to the console session so Drasator classes
 * can be used by simple name. pluginTo hands the fixed IMPORTS set to the acceptor, afterPluginTo
 * does nothing, and getName gives the identifier the plugin is registered under.
 */
package com.selrobex.drasator.gremlin.groovy.plugin;

import com.selrobex.drasator.gremlin.DrasatorGraphConfiguration;
import com.selrobex.drasator.gremlin.DrasatorGraphFactory;
import com.selrobex.drasator.gremlin.process.computer.DrasatorGraphComputer;
import com.selrobex.drasator.gremlin.structure.DrasatorGraph;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.apache.tinkerpop.gremlin.groovy.plugin.AbstractGremlinPlugin;
import org.apache.tinkerpop.gremlin.groovy.plugin.IllegalEnvironmentException;
import org.apache.tinkerpop.gremlin.groovy.plugin.PluginAcceptor;
import org.apache.tinkerpop.gremlin.groovy.plugin.PluginInitializationException;

/**
 * A simple plugin that loads various Drasator classes into Gremlin REPL
 *  
 *
 */
public final class DrasatorGraphGremlinPlugin extends AbstractGremlinPlugin {

    /**
     * Wildcard imports for the packages of DrasatorGraph and DrasatorGraphComputer, plus
     * single-class imports for the configuration and factory helpers.
     */
    private static final Set<String> IMPORTS = new ImmutableSet.Builder<String>()
        .add(IMPORT_SPACE + DrasatorGraph.class.getPackage().getName() + DOT_STAR)
        .add(IMPORT_SPACE + DrasatorGraphComputer.class.getPackage().getName() + DOT_STAR)
        .add(IMPORT_SPACE + DrasatorGraphConfiguration.class.getName())
        .add(IMPORT_SPACE + DrasatorGraphFactory.class.getName())
        .build();

    /**
     * Nothing has to happen once the imports are in place.
     */
    @Override
    public void afterPluginTo(PluginAcceptor pluginAcceptor) throws IllegalEnvironmentException, PluginInitializationException {
        // Nothing
    }

    @Override
    public void pluginTo(PluginAcceptor pluginAcceptor) throws PluginInitializationException, IllegalEnvironmentException {
        // IMPORTS is immutable and built once when the class loads, so each session gets the same
        // four import statements.
        pluginAcceptor.addImports(IMPORTS);
    }

    @Override
    public String getName() {
        // The console uses this name to select and activate the plugin.
        return "selrobex.drasator";
    }

}
