/*
 * Holds the byte ids for the transaction data formats and resolves an id to its format through
 * `fromId`. Each recognised id maps to a single shared format object: the four primitive formats
 * or the RDF format. The ids fit in a signed byte, so 114 is valid. Any id without a case is
 * rejected with an exception rather than returned as null.
 */
package com.selrobex.tx.api;

import com.selrobex.drasator.db.tx.TxFormats;
import com.selrobex.tx.api.util.PrimitiveTransactionDataFormats;

import javax.annotation.Nonnull;

/**
 * Identifiers of the transaction data formats and lookup of a format by its identifier.
 */
@SuppressWarnings("c:S1214")
public interface TransactionDataFormatID {

    public static final byte PRIMITIVE_INT = 1;
    public static final byte PRIMITIVE_LONG = 2;
    public static final byte PRIMITIVE_FLOAT =  3;
    public static final byte PRIMITIVE_STRING = 4;
    public static final byte SERIALIZE_OBJECT = 5;
    public static final byte RDF_FORMAT = 114;

    @Nonnull
    static TransactionDataFormat<?, ?> fromId(byte id) {
        // There is no default branch; an unmatched id falls through to the throw below, which is
        // what keeps the `@Nonnull` result honest.
        switch (id) {
            case PRIMITIVE_INT:
                return PrimitiveTransactionDataFormats.Int;
            case PRIMITIVE_LONG:
                return PrimitiveTransactionDataFormats.Long;
            case PRIMITIVE_FLOAT:
                return PrimitiveTransactionDataFormats.Float;
            case PRIMITIVE_STRING:
                return PrimitiveTransactionDataFormats.String;
            case RDF_FORMAT:
                return TxFormats.RDF.Format;
        }

        // For example, 0 or any negative byte ends up here.
        throw new IllegalArgumentException("Unknown TransactionDataFormat ID: " + id);
    }

}
