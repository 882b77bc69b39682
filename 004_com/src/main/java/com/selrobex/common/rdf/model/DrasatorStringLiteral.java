package com.selrobex.common.rdf.model;

/**
 * <p>A {@link org.openrdf.model.Literal} implementation for the xsd:string datatype.</p>
 */
public class DrasatorStringLiteral extends AbstractDrasatorLiteral implements DrasatorBuiltInLiteral {
    protected DrasatorStringLiteral(String theLabel) {
        super(theLabel);
    }

    @Override
    public DrasatorValueFactory.Datatype getBuiltInDatatype() {
        // Fixed to STRING; language-tagged strings are built as DrasatorLanguageLiteral instead.
        return DrasatorValueFactory.Datatype.STRING;
    }
}
