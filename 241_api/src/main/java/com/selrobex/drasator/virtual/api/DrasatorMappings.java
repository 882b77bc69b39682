package com.selrobex.drasator.virtual.api;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Set;

import com.selrobex.common.base.Pair;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.io.RDFFormat;

import eu.raltefen.api.mapping.impl.InvalidR2RMLMappingException;

/**
 * Reads mappings in the Drasator mapping syntax (SMS) into R2RML statements, and writes R2RML statements in it.
 */
public final class DrasatorMappings {

    private DrasatorMappings() {
    }

    /**
     * The namespaces declared in the text and the R2RML statements of its mappings.
     */
    public static Pair<Namespaces, Set<Statement>> read(Reader theInput, RDFFormat theFormat) throws IOException {
        return new DrasatorMappingSyntaxParser().parse(theInput, theFormat);
    }

    public static String write(Set<Statement> theMappings) throws InvalidR2RMLMappingException {
        return write(theMappings, Namespaces.DEFAULT);
    }

    /**
     * The given R2RML mappings as SMS text, IRIs shortened with the given namespaces.
     */
    public static String write(Set<Statement> theMappings, Namespaces theNamespaces) throws InvalidR2RMLMappingException {
        StringWriter aWriter = new StringWriter();
        try {
            new DrasatorMappingSyntaxWriter(theNamespaces).write(theMappings, aWriter);
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return aWriter.toString();
    }
}
