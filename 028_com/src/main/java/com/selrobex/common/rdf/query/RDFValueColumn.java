/*
 * Formats RDF values as text for a word-wrapping export column. Literals and IRIs are written by
 * the Turtle value writer, and statements are rendered by recursing on each of their parts.
 */
package com.selrobex.common.rdf.query;

import com.brsanthu.dataexporter.model.CellDetails;
import com.selrobex.common.dataexporter.WordWrapStringColumn;
import com.selrobex.common.rdf.rio.TurtleValueWriter;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

public class RDFValueColumn extends WordWrapStringColumn {
    private final TurtleValueWriter mValueWriter;

    public RDFValueColumn(final String name, final TurtleValueWriter theValueWriter) {
        super(name);
        mValueWriter = theValueWriter;
    }

    @Override
    public String format(final CellDetails cellDetails) {
        // The cell value is an Object, so this calls the Object overload, not itself.
        return format(cellDetails.getCellValue());
    }

    @Override
    public String format(final Object value) {
        if (value instanceof Literal) {
            return mValueWriter.write((Literal) value);
        } else if (value instanceof IRI) {
            final String str = mValueWriter.write((IRI) value);
            // An IRI written in angle brackets loses them, so "<x>" becomes "x". A form that does
            // not start with '<', such as a prefixed name, is returned unchanged.
            if (str.charAt(0) == '<') {
                return str.substring(1, str.length() - 1);
            } else {
                return str;
            }
        } else if (value instanceof Statement) {
            final Statement stmt = (Statement) value;
            // Each term is formatted recursively, giving "{ s p o }". A statement outside the
            // default graph gets its context in front, as "g { s p o }".
            String str = String.format("{ %s %s %s }", format(stmt.subject()), format(stmt.predicate()), format(stmt.object()));
            if (!Values.isDefaultGraph(stmt.context())) {
                str = format(stmt.context()) + " " + str;
            }
            return str;
        } else {
            // Any other value falls back to its toString form.
            return value.toString();
        }
    }
}
