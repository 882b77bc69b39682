package com.selrobex.drasator.virtual.vega.rdbms.metadata;

import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;

import java.util.Objects;

/**
 * A catalog and a schema of a JDBC source, either of which may be null (the source has no such level).
 */
public final class CatalogSchema {

    private final String mCatalog;
    private final String mSchema;

    public CatalogSchema(String theCatalog, String theSchema) {
        mCatalog = theCatalog;
        mSchema = theSchema;
    }

    /**
     * The catalog and schema as a user wrote them: a name the dialect's identifier quotes enclose is taken without
     * the quotes (and with doubled quotes undone), any other name as it is; empty names stand for none.
     */
    public static CatalogSchema parse(VegaSqlDialect theDialect, String theCatalog, String theSchema) {
        return new CatalogSchema(unquote(theDialect, theCatalog), unquote(theDialect, theSchema));
    }

    private static String unquote(VegaSqlDialect theDialect, String theName) {
        if (theName == null || theName.isEmpty()) {
            return null;
        }
        String aQuotes = theDialect == null ? "" : theDialect.getCalciteDialect().quoteIdentifier("");
        if (aQuotes.length() == 2 && theName.length() >= 2
            && theName.charAt(0) == aQuotes.charAt(0) && theName.charAt(theName.length() - 1) == aQuotes.charAt(1)) {
            String aClose = aQuotes.substring(1);
            return theName.substring(1, theName.length() - 1).replace(aClose + aClose, aClose);
        }
        return theName;
    }

    public String getCatalog() {
        return mCatalog;
    }

    public String getSchema() {
        return mSchema;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CatalogSchema that = (CatalogSchema) o;
        return Objects.equals(mCatalog, that.mCatalog) && Objects.equals(mSchema, that.mSchema);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mCatalog, mSchema);
    }

    @Override
    public String toString() {
        return mCatalog + "." + mSchema;
    }
}
