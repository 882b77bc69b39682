/*
 * Assigns each built-in datatype a fixed byte index and keeps a reverse table from index back to
 * datatype. getIndex gives the forward mapping through a switch. The static initializer runs
 * getIndex over every Datatype constant to size and fill the table, and getDatatype reads that
 * table. Datatypes outside the switch get -1 and have no slot in the table.
 */
package com.selrobex.drasator.dht.dictionary;

import com.google.common.collect.Ordering;
import com.drasator.stark.Datatype;

import java.util.stream.Stream;

/**
 * The constant pool of all built-in Datatype values, indexed by their byte index.
 *
 */
public class BuiltinDatatypes {
    /**
     * Indexed by the value getIndex returns; its length is the largest index plus one.
     */
    private static final Datatype[] DATATYPES;

    static {
        // Takes the maximum over all constants, including the -1 of unmapped ones. With indices 0
        // to 43 this gives 43, so the array gets 44 slots.
        final int max =  Ordering.natural().max(Stream.of(Datatype.values())
                                                      .map(BuiltinDatatypes::getIndex)
                                                      .iterator());
        DATATYPES = new Datatype[max + 1];
        for (Datatype datatype : Datatype.values()) {
            byte index = getIndex(datatype);
            // Skips unmapped datatypes, whose -1 is not a valid array position.
            if (index >= 0) {
                DATATYPES[index] = datatype;
            }
        }
    }

    /**
     * Byte index of the boolean datatype, computed once through the same switch, i.e. 10.
     */
    public static byte BOOLEAN = getIndex(Datatype.BOOLEAN);

    public static byte getIndex(final Datatype thetype) {
        final byte anIndex;
        // Each index from 0 to 43 is used exactly once, so getDatatype(getIndex(t)) returns t for
        // every listed type. Switching on a null argument throws NullPointerException.
        switch (thetype) {
            case DURATION: anIndex = 0; break;
            case DATETIME: anIndex = 1; break;
            case TIME: anIndex = 2; break;
            case DATE: anIndex = 3; break;
            case GYEARMONTH: anIndex = 4; break;
            case GYEAR: anIndex = 5; break;
            case GMONTHDAY: anIndex = 6; break;
            case GDAY: anIndex = 7; break;
            case GMONTH: anIndex = 8; break;
            case STRING: anIndex = 9; break;
            case BOOLEAN: anIndex = 10; break;
            case BASE64BINARY: anIndex = 11; break;
            case HEXBINARY: anIndex = 12; break;
            case FLOAT: anIndex = 13; break;
            case DECIMAL: anIndex = 14; break;
            case DOUBLE: anIndex = 15; break;
            case ANYURI: anIndex = 16; break;
            case QNAME: anIndex = 17; break;
            case NOTATION: anIndex = 18; break;
            case NORMALIZEDSTRING: anIndex = 19; break;
            case TOKEN: anIndex = 20; break;
            case LANGUAGE: anIndex = 21; break;
            case NMTOKEN: anIndex = 22; break;
            case NMTOKENS: anIndex = 23; break;
            case NAME: anIndex = 24; break;
            case NCNAME: anIndex = 25; break;
            case ID: anIndex = 26; break;
            case IDREF: anIndex = 27; break;
            case IDREFS: anIndex = 28; break;
            case ENTITY: anIndex = 29; break;
            case ENTITIES: anIndex = 30; break;
            case INTEGER: anIndex = 31; break;
            case LONG: anIndex = 32; break;
            case INT: anIndex = 33; break;
            case SHORT: anIndex = 34; break;
            case BYTE: anIndex = 35; break;
            case NON_POSITIVE_INTEGER: anIndex = 36; break;
            case NEGATIVE_INTEGER: anIndex = 37; break;
            case NON_NEGATIVE_INTEGER: anIndex = 38; break;
            case POSITIVE_INTEGER: anIndex = 39; break;
            case UNSIGNED_LONG: anIndex = 40; break;
            case UNSIGNED_INT: anIndex = 41; break;
            case UNSIGNED_SHORT: anIndex = 42; break;
            case UNSIGNED_BYTE: anIndex = 43; break;
            // Any other datatype is marked -1, meaning it has no built-in index.
            default: anIndex = -1;
        }

        return anIndex;
    }

    public static Datatype getDatatype(int index) {
        // Any index outside 0 to the largest assigned index, negative ones included, throws
        // ArrayIndexOutOfBoundsException.
        return DATATYPES[index];
    }
}
