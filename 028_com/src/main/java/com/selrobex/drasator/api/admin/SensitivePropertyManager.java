package com.selrobex.drasator.api.admin;

import com.drasator.stark.IRI;

import java.util.Set;

/**
 * Manager for sensitive properties
 */
public interface SensitivePropertyManager {
    /**
     * Get the sensitive property groups in this database
     */
    Set<String> getGroups();

    /**
     * Get the sensitive properties in the given group. The empty group holds the default sensitive properties.
     * 
     * @param theGroup the group of properties to get
     * @return set of IRIs
     */
    Set<IRI> getProperties(String theGroup);

    /**
     * Remove a sensitive property group
     * 
     * @param theGroup the group to remove
     * @return true if the group was removed, false otherwise
     */
    boolean removeGroup(String theGroup);

    /**
     * Set the sensitive properties for a group. All existing properties in the group will be overwritten.
     * @param theGroup The group to update
     * @param theProperties The IRIs of the properties to include in the group
     */
    void setProperties(String theGroup, Set<IRI> theProperties);
}
