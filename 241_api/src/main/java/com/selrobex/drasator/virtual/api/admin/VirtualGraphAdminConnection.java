package com.selrobex.drasator.virtual.api.admin;

import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.drasator.stark.Statement;

import java.util.Collection;
import java.util.Properties;

/**
 * The extension of the {@link AdminConnection} <code>{@link AdminConnection}</code>.
 *
 */
public interface VirtualGraphAdminConnection extends AdminConnection {

    /**
     * Provide a <code>{@link Collection}<{@link VirtualGraph}></code> for current <code>{@link Connection}</code>..
     *
     * @return a <code>{@link Collection}<{@link VirtualGraph}></code>
     */
    Collection<VirtualGraph> getGraphs();

    /**
     * Provide <code>{@link VirtualGraph}</code> for the <code>{@link String}</code>.
     *
     * @param theName name of the <code>{@link VirtualGraph}</code>
     * @return the {@link VirtualGraph}
     */
    VirtualGraph getGraph(String theName);

    /**
     * Provides the mappings (in serialized form) for the named view.
     *
     * @param theGraphName the name of the view to look up
     * @return the string representation of the mappings
     */
    default String getMappings(final String theGraphName) {
        // The R2RML format name is fixed here, so implementors only supply getMappingsString.
        // Changing this literal changes what every getMappings caller receives.
        return getMappingsString(theGraphName, "R2RML");
    }


    /**
     * Provides the mappings, in the specified format, for the named view.
     * <p>
     * Since the default format is R2RML, you may instead use {@link #getMappings(String)}.
     * </p>
     *
     * @param name the name of the view to look up
     * @param format the format to use to serialize the mappings
     * @return the string representation of the mappings
     */
    public String getMappingsString(String name, String format);

    /**
     * Remove a <code>{@link VirtualGraph}</code> from the current <code>{@link Connection}</code>.
     *
     * @param theName name of the <code>{@link VirtualGraph}</code>.
     * @return whether the operation affected any changes on server's {@link VirtualGraph}
     */
    boolean removeGraph(String theName);

    /**
     * Add a <code>{@link VirtualGraph}</code> to current <code>{@link Connection}</code>.
     *
     * @param theName the specified name
     * @param options a <code>{@link Properties}</code>
     * @param mappings the mapping statements
     */
    void addGraph(String theName, Properties options, Iterable<Statement> mappings);

    /**
     * This overload takes the mappings as one string rather than as parsed statements, so it must
     * be kept in step with the Iterable form.
     */
    void addGraph(String name, Properties options, String mapping);
    
    /**
     * This takes the same arguments as addGraph. Unlike removeGraph it returns nothing, so callers
     * get no sign of whether anything changed.
     */
    void updateGraph(String theName, Properties options, Iterable<Statement> mappings);

    /**
     * This is the string-mapping counterpart of the update above.
     */
    void updateGraph(String name, Properties options, String mapping);

}
