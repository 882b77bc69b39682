/*
 * Builds value inliners whose set of literal inliners depends on an inlining version, taken from
 * index metadata or defaulting to the latest. For that version, one table keyed by
 * inlined-datatype number is filled and wrapped in a provider that also answers lookups by
 * Datatype, and both lookups follow the same version rules. Version 0 has no boolean inliner and
 * version 1 adds it. Version 2 and above replace the decimal and double inliners with normalized
 * ones. The inliner objects are static, so every ValueInliner made here shares them.
 */
package com.selrobex.drasator.index.dictionary;

import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.drasator.stark.Datatype;

public class ValueInlinerFactory {

    /**
     * the currently default version
     */
    private static final int LATEST_VERSION = 2;

    /**
     * separate declarations to share instances across versions
     */
    private static final ValueInliner.LiteralInliner INTEGER_INLINER = new ValueInliner.IntegerInliner();
    private static final ValueInliner.LiteralInliner FLOAT_INLINER = new ValueInliner.FloatInliner();
    private static final ValueInliner.LiteralInliner DECIMAL_INLINER = new ValueInliner.DecimalInliner();
    private static final ValueInliner.LiteralInliner NORMALIZED_DECIMAL_INLINER = new ValueInliner.NormalizedDecimalInliner();
    private static final ValueInliner.LiteralInliner DOUBLE_AS_DECIMAL_INLINER = new ValueInliner.DoubleAsDecimalInliner();
    private static final ValueInliner.LiteralInliner NORMALIZED_DOUBLE_AS_DECIMAL_INLINER = new ValueInliner.NormalizedDoubleAsDecimalInliner();
    private static final ValueInliner.LiteralInliner DATE_INLINER = new ValueInliner.DateInliner();
    private static final ValueInliner.LiteralInliner DATE_TIME_INLINER = new ValueInliner.DateTimeInliner();
    private static final ValueInliner.LiteralInliner BOOLEAN_INLINER = new ValueInliner.BooleanInliner();

    /**
     * returns a value inliner for the selected version (in the provided index metadata)
     */
    public static ValueInliner create(Metadata theIndexMetadata) {
        // The version stored in the index options, not LATEST_VERSION, decides which inliners are
        // used here.
        final int aVersion = (int) theIndexMetadata.get(IndexOptions.INLINING_VERSION);

        return create(aVersion);
    }

    /**
     * returns a value inliner that will inline the currently most up to date datatype supported
     */
    public static ValueInliner create() {
        return create(LATEST_VERSION);
    }

    static ValueInliner create(int theInliningVersion) {
        // The table has one slot per INLINED_TYPES constant and is indexed by each constant's
        // getDatatype() number, so those numbers must lie in 0..length-1; slots not filled below
        // stay null.
        final ValueInliner.LiteralInliner[] aAllInliners = new ValueInliner.LiteralInliner[ValueInliner.INLINED_TYPES.values().length];

        // These are the version 0 entries; the branches below add or overwrite slots, so these
        // assignments must come first.
        aAllInliners[ValueInliner.INLINED_TYPES.DECIMAL.getDatatype()] = DECIMAL_INLINER;
        aAllInliners[ValueInliner.INLINED_TYPES.INTEGER.getDatatype()] = INTEGER_INLINER;
        aAllInliners[ValueInliner.INLINED_TYPES.FLOAT.getDatatype()] = FLOAT_INLINER;
        aAllInliners[ValueInliner.INLINED_TYPES.DOUBLE_AS_DECIMAL.getDatatype()] = DOUBLE_AS_DECIMAL_INLINER;
        aAllInliners[ValueInliner.INLINED_TYPES.DATE.getDatatype()] = DATE_INLINER;
        aAllInliners[ValueInliner.INLINED_TYPES.DATETIME.getDatatype()] = DATE_TIME_INLINER;

        // version 0 knew no boolean inliner
        if (theInliningVersion > 0) {
            aAllInliners[ValueInliner.INLINED_TYPES.BOOLEAN.getDatatype()] = BOOLEAN_INLINER;
        }

        // From version 2, as with create(2) or create(), the decimal and double-as-decimal slots
        // are overwritten with normalized inliners; versions above 2 behave like 2, and negative
        // versions like 0.
        if (theInliningVersion > 1) {
            aAllInliners[ValueInliner.INLINED_TYPES.DECIMAL.getDatatype()] = NORMALIZED_DECIMAL_INLINER;
            aAllInliners[ValueInliner.INLINED_TYPES.DOUBLE_AS_DECIMAL.getDatatype()] = NORMALIZED_DOUBLE_AS_DECIMAL_INLINER;
        }

        // The provider keeps the version as well as the table, because lookups by Datatype do not
        // go through the table.
        return new ValueInliner(ValueInlinerFactory.of(theInliningVersion, aAllInliners));
    }

    static ValueInliner.LiteralInlinerProvider of(final int theVersion, final ValueInliner.LiteralInliner[] theDatatypeToInliner) {
        return new ValueInliner.LiteralInlinerProvider() {
            @Override
            public ValueInliner.LiteralInliner getInliner(int theInlinedDatatype) {
                // Numbers outside the table give null, and so do slots left empty for the version,
                // such as BOOLEAN under version 0.
                if (theInlinedDatatype < 0 || theInlinedDatatype >=theDatatypeToInliner.length) {
                    return null;
                }
                else {
                    return theDatatypeToInliner[theInlinedDatatype];
                }
            }

            @Override
            public ValueInliner.LiteralInliner getInliner(Datatype theDatatype) {

                // Each Datatype is mapped directly by version: every integer subtype, signed or
                // unsigned and of any width, shares INTEGER_INLINER, and types not listed give
                // null.
                switch (theDatatype) {
                    case DECIMAL:
                        return theVersion > 1 ? NORMALIZED_DECIMAL_INLINER : DECIMAL_INLINER;
                    case INTEGER:
                        return INTEGER_INLINER;
                    case LONG:
                        return INTEGER_INLINER;
                    case INT:
                        return INTEGER_INLINER;
                    case SHORT:
                        return INTEGER_INLINER;
                    case BYTE:
                        return INTEGER_INLINER;
                    case NON_POSITIVE_INTEGER:
                        return INTEGER_INLINER;
                    case NEGATIVE_INTEGER:
                        return INTEGER_INLINER;
                    case NON_NEGATIVE_INTEGER:
                        return INTEGER_INLINER;
                    case POSITIVE_INTEGER:
                        return INTEGER_INLINER;
                    case UNSIGNED_LONG:
                        return INTEGER_INLINER;
                    case UNSIGNED_INT:
                        return INTEGER_INLINER;
                    case UNSIGNED_SHORT:
                        return INTEGER_INLINER;
                    case UNSIGNED_BYTE:
                        return INTEGER_INLINER;
                    case FLOAT:
                        return FLOAT_INLINER;
                    case DOUBLE:
                        return theVersion > 1 ? NORMALIZED_DOUBLE_AS_DECIMAL_INLINER : DOUBLE_AS_DECIMAL_INLINER;
                    case DATE:
                        return DATE_INLINER;
                    case DATETIME:
                        return DATE_TIME_INLINER;
                    case BOOLEAN:
                        // Under version 0 this case falls through to default and returns null,
                        // which matches the empty boolean slot in the table.
                        if (theVersion > 0) {
                            return BOOLEAN_INLINER;
                        }
                    default:
                        return null;
                }
            }
        };
    }
}
