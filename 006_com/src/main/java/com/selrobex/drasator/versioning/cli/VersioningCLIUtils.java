/*
 * Resolves a version string supplied by the user to a Version, trying three kinds of lookup in a
 * fixed order.
 */
package com.selrobex.drasator.versioning.cli;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.versioning.Version;
import com.selrobex.drasator.api.versioning.Versions;
import com.selrobex.drasator.versioning.VersioningVocabulary;
import com.google.common.base.Preconditions;

import java.util.regex.Pattern;

/**
 * Utility methods for CLI command implementations.
 * 
 */
public class VersioningCLIUtils {
    /**
     * Lower-case hex except for the variant character, with 4 as the version digit;
     * "de44369d-cc7b-4244-a3fb-3f6e271420b0" matches, for example.
     */
    private static final Pattern UUID_PATTERN = Pattern.compile("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89aAbB][a-f0-9]{3}-[a-f0-9]{12}");

    /**
     * A string that starts with the versioning namespace is looked up as a full URI. Otherwise, a
     * string containing a UUID-shaped substring (find, not a full match) is looked up by local
     * name, and anything else, such as "v1.0", is treated as a tag. A failed lookup throws
     * NullPointerException, and a null name throws on startsWith.
     */
    public static Version getVersion(Versions theVersions, final String theVersionName) throws DrasatorException {
        Version aVersion = null;
        if (theVersionName.startsWith(VersioningVocabulary.INSTANCE.NAMESPACE)) {
            aVersion = theVersions.getByURI(Values.uri(theVersionName));
            Preconditions.checkNotNull(aVersion, "Cannot find version with URI: ", theVersionName);
        }
        else if (UUID_PATTERN.matcher(theVersionName).find()) {
            aVersion = theVersions.getByLocalName(theVersionName);
            Preconditions.checkNotNull(aVersion, "Cannot find version with name: ", theVersionName);
        }
        else {
            aVersion = theVersions.getByTag(theVersionName);
            Preconditions.checkNotNull(aVersion, "Cannot find version with tag: ", theVersionName);
        }
        return aVersion;
    }
}
