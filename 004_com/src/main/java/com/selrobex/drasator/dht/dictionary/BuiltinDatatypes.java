/*
 * Assigns each built-in Datatype a fixed index from 0 to 43 and keeps a reverse table from index
 * back to Datatype. The static block builds that table from getIndex, so the switch is the only
 * place where the numbers are defined.
 */
package com.selrobex.drasator.dht.dictionary;

import com.google.common.collect.Ordering;
import com.drasator.stark.Datatype;

import java.util.stream.Stream;

class BuiltinDatatypes {

	private static final Datatype[] DATATYPES;

	static {
		// built in datatypes only (defined in Datatype)
		int max = Ordering.natural().max(Stream.of(Datatype.values())
						                              .map(BuiltinDatatypes::getIndex)
						                              .iterator());
		DATATYPES = new Datatype[max + 1];
		for (Datatype datatype : Datatype.values()) {
			byte index = getIndex(datatype);
			// Datatypes not named in the switch get -1 and are left out of the reverse table.
			if (index >= 0) {
				DATATYPES[index] = datatype;
			}
		}

		BOOLEAN = getIndex(Datatype.BOOLEAN);
	}

	/**
	 * Returns the datatype's slot, or -1 for any constant not listed. The numbers are dense from
	 * 0, so every slot from 0 to 43 is filled. Each value fits in a byte.
	 */
	public static byte getIndex(Datatype datatype) {
		switch (datatype) {
			case DURATION:
				return 0;
			case DATETIME:
				return 1;
			case TIME:
				return 2;
			case DATE:
				return 3;
			case GYEARMONTH:
				return 4;
			case GYEAR:
				return 5;
			case GMONTHDAY:
				return 6;
			case GDAY:
				return 7;
			case GMONTH:
				return 8;
			case STRING:
				return 9;
			case BOOLEAN:
				return 10;
			case BASE64BINARY:
				return 11;
			case HEXBINARY:
				return 12;
			case FLOAT:
				return 13;
			case DECIMAL:
				return 14;
			case DOUBLE:
				return 15;
			case ANYURI:
				return 16;
			case QNAME:
				return 17;
			case NOTATION:
				return 18;
			case NORMALIZEDSTRING:
				return 19;
			case TOKEN:
				return 20;
			case LANGUAGE:
				return 21;
			case NMTOKEN:
				return 22;
			case NMTOKENS:
				return 23;
			case NAME:
				return 24;
			case NCNAME:
				return 25;
			case ID:
				return 26;
			case IDREF:
				return 27;
			case IDREFS:
				return 28;
			case ENTITY:
				return 29;
			case ENTITIES:
				return 30;
			case INTEGER:
				return 31;
			case LONG:
				return 32;
			case INT:
				return 33;
			case SHORT:
				return 34;
			case BYTE:
				return 35;
			case NON_POSITIVE_INTEGER:
				return 36;
			case NEGATIVE_INTEGER:
				return 37;
			case NON_NEGATIVE_INTEGER:
				return 38;
			case POSITIVE_INTEGER:
				return 39;
			case UNSIGNED_LONG:
				return 40;
			case UNSIGNED_INT:
				return 41;
			case UNSIGNED_SHORT:
				return 42;
			case UNSIGNED_BYTE:
				return 43;
			default:
				return -1;
		}
	}

	/**
	 * There is no bounds check: an index outside 0..43, including the -1 from getIndex, throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static Datatype getDatatype(int index) {
		return DATATYPES[index];
	}

	/**
	 * Index of BOOLEAN (10 with the current switch). The static initializer assigns it, so it is
	 * set before any caller reads it.
	 */
	public static byte BOOLEAN;
}
