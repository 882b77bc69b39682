package com.selrobex.drasator.versioning.cli;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.versioning.Version;
import com.selrobex.drasator.api.versioning.VersioningConnection;
import com.selrobex.drasator.api.versioning.Versions;
import com.selrobex.drasator.versioning.VersioningVocabulary;
import com.google.common.base.Preconditions;
import com.drasator.stark.Values;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Util methods for versioning CLI
 *
 */
public class VersioningCLIUtils {

    /**
     * matches() requires the whole string to be a UUID, so a tag name containing a UUID-like part
     * is looked up as a tag.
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
        if (theVersionName.startsWith(VersioningVocabulary.NAMESPACE)) {
            aVersion = theVersions.getByURI(Values.iri(theVersionName));
            Preconditions.checkNotNull(aVersion, "Cannot find version with URI: ", theVersionName);
        }
        else if (UUID_PATTERN.matcher(theVersionName).matches()) {
            aVersion = theVersions.getByLocalName(theVersionName);
            Preconditions.checkNotNull(aVersion, "Cannot find version with name: ", theVersionName);
        }
        else {
            aVersion = theVersions.getByTag(theVersionName);
            Preconditions.checkNotNull(aVersion, "Cannot find version with tag: ", theVersionName);
        }
        return aVersion;
    }

    /**
     * The first and last version whose commits a diff shows, walking forward from the first:
     * with no version, or one version and --single, the commits of that version (default: the
     * head); with one version, the commits after it up to the head; with two, the commits after
     * the first up to the second.
     */
    public static Pair<Version, Version> getVersionRange(final VersioningConnection theConn, final List<String> theVersions,
                                                         final boolean theSingle) throws DrasatorException {
        Preconditions.checkArgument(!theSingle || theVersions.size() < 2,
                                    "Too many arguments provided, only one version may be specified with --single option");
        Preconditions.checkArgument(theVersions.size() <= 2, "Too many arguments provided, at most two versions may be specified");

        final Versions aVersions = theConn.versions();

        if (theVersions.isEmpty() || theSingle) {
            final Version aVersion = theVersions.isEmpty() ? aVersions.getHead() : getVersion(aVersions, theVersions.get(0));
            return Pair.create(aVersion, aVersion);
        }

        final Version aStart = getVersion(aVersions, theVersions.get(0));
        final Version aEnd = theVersions.size() == 2 ? getVersion(aVersions, theVersions.get(1)) : aVersions.getHead();
        final Version aFirst = aStart.getNext();
        Preconditions.checkArgument(aFirst != null && !aStart.equals(aEnd), "There are no versions after %s", theVersions.get(0));

        return Pair.create(aFirst, aEnd);
    }
}
