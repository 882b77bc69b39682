package com.selrobex.drasator.versioning.cli;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.versioning.Version;
import com.selrobex.drasator.api.versioning.Versions;
import com.selrobex.drasator.versioning.VersioningVocabulary;
import com.google.common.base.Preconditions;

import java.util.regex.Pattern;

/**
 * Util methods for versioning CLI
 *
 */
public class VersioningCLIUtils {

    /**
     * find() matches anywhere in the string, so a tag name containing a UUID-like part is looked
     * up as a local name rather than as a tag.
     */
    private static final Pattern UUID_PATTERN = Pattern.compile("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89aAbB][a-f0-9]{3}-[a-f0-9]{12}");

    /**
     * Resolves a version given as a full URI, a version id (UUID) or a tag name.
     */
    public static Version getVersion(final Versions theVersions, String theVersionName) throws DrasatorException {
        Version aVersion = null;
        // The check order is namespace URI, then UUID, then tag. A miss throws
        // NullPointerException, and Guava appends the unused name argument in brackets to the
        // message.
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
