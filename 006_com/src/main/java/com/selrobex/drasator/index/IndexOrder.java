package com.selrobex.drasator.index;

import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.IntObjectOpenHashMap;

/**
 * <p>The orders of the indexes that are defined in the system.</p>
 * <p/>
 * <p><code>
 * Index Orders
 * ============
 * An order defines the sort order for the tuples within a given index.
 * S = subject, P = predicate, O = object, C = context.  Orders without a C suffix have the context
 * as their first field.  For example, the binary index PS is sorted by C, P, S.
 * </code></p>
 *
 */
public enum IndexOrder {
	// Quad Indexes
	SPO(Field.C, Field.S, Field.P, Field.O),
	SOP(Field.C, Field.S, Field.O, Field.P),
	PSO(Field.C, Field.P, Field.S, Field.O),
	POS(Field.C, Field.P, Field.O, Field.S),
	OSP(Field.C, Field.O, Field.S, Field.P),
	OPS(Field.C, Field.O, Field.P, Field.S),

	// Binary Indexes
	SP(Field.C, Field.S, Field.P),
	SO(Field.C, Field.S, Field.O),
	PS(Field.C, Field.P, Field.S),
	PO(Field.C, Field.P, Field.O),
	OS(Field.C, Field.O, Field.S),
	OP(Field.C, Field.O, Field.P),

	// Unary Indexes
	S(Field.C, Field.S),
	P(Field.C, Field.P),
	O(Field.C, Field.O),

	// Context-last Quad Indexes
	SPOC(Field.S, Field.P, Field.O, Field.C),
	SOPC(Field.S, Field.O, Field.P, Field.C),
	PSOC(Field.P, Field.S, Field.O, Field.C),
	POSC(Field.P, Field.O, Field.S, Field.C),
	OSPC(Field.O, Field.S, Field.P, Field.C),
	OPSC(Field.O, Field.P, Field.S, Field.C),

	// Context-last Binary Indexes
	SPC(Field.S, Field.P, Field.C),
	SOC(Field.S, Field.O, Field.C),
	PSC(Field.P, Field.S, Field.C),
	POC(Field.P, Field.O, Field.C),
	OSC(Field.O, Field.S, Field.C),
	OPC(Field.O, Field.P, Field.C),

	// Context-last Unary Indexes
	SC(Field.S, Field.C),
	PC(Field.P, Field.C),
	OC(Field.O, Field.C),

	// Context-only Index
	C(Field.C),
	;

	/**
	 * encodeFields packs each ordinal into two bits, so this enum must keep at most four
	 * constants.
	 */
	public static enum Field {
		S,
		P,
		O,
		C,
	}

	/**
	 * Maps each order's packed field code to the order. It is filled once, in the static block,
	 * while the class initialises.
	 */
	private static IntObjectMap<IndexOrder> ENCODED_ORDERS = new IntObjectOpenHashMap<IndexOrder>();

	static {
		for (IndexOrder aOrder : values()) {
			ENCODED_ORDERS.put(encodeFields(aOrder.getFields()), aOrder);
		}
	}

	/**
	 * Packs the fields into an int, two bits per field ordinal with the first field most
	 * significant, then the field count in the low two bits. For PS (C, P, S): 3, then 3<<2|1 =
	 * 13, then 13<<2|0 = 52, then 52<<2|3 = 211.
	 */
	private static int encodeFields(final Field[] theFields) {
		int aCode = 0;

		for (Field aField : theFields) {
			aCode = (aCode << 2) | aField.ordinal();
		}

		aCode = (aCode << 2) | theFields.length;

		return aCode;
	}

	/**
	 * Returns null when no constant has exactly these fields in this order.
	 */
	public static IndexOrder getOrder(final Field[] theFields) {
		return ENCODED_ORDERS.get(encodeFields(theFields));
	}

	private Field[] mFields;

	private IndexOrder(final Field... theFields) {
		mFields = theFields;
	}

	/**
	 * The fields in sort order, with the first field most significant.
	 */
	public Field[] getFields() {
		return mFields;
	}

	public boolean isContextFirst() {
		return mFields[0] == Field.C;
	}

	/**
	 * Ternary here means S, P and O plus C, so four fields in all.
	 */
	public boolean isTernary() {
		return mFields.length == 4;
	}

	public boolean isBinary() {
		return mFields.length == 3;
	}

	public boolean isUnary() {
		return mFields.length == 2;
	}

	public boolean isContext() {
		return mFields.length == 1 && mFields[0] == Field.C;
	}

	/**
	 * Counts only the non-context fields, so C is 0 and the quad orders are 3. IndexOrders
	 * dispatches on this value.
	 */
	public int getArity() {
		return mFields.length - 1;
	}

	/**
	 * Return the mirror of this order between contexts first and contexts last, i.e. the order with the
	 * context component moved from the front to the end or from the end to the front.
	 *
	 * @return the mirror order with the flipped context position
	 */
	public IndexOrder flipContext() {
		switch (this) {
			case SPO:
				return SPOC;
			case SPOC:
				return SPO;
			case SOP:
				return SOPC;
			case SOPC:
				return SOP;
			case POS:
				return POSC;
			case POSC:
				return POS;
			case PSO:
				return PSOC;
			case PSOC:
				return PSO;
			case OPS:
				return OPSC;
			case OPSC:
				return OPS;
			case OSP:
				return OSPC;
			case OSPC:
				return OSP;
			case SP:
				return SPC;
			case SPC:
				return SP;
			case PO:
				return POC;
			case POC:
				return PO;
			case OS:
				return OSC;
			case OSC:
				return OS;
			case PS:
				return PSC;
			case OP:
				return OPC;
			case SO:
				return SOC;
			case PSC:
				return PS;
			case OPC:
				return OP;
			case SOC:
				return SO;
			case S:
				return SC;
			case P:
				return PC;
			case O:
				return OC;
			case SC:
				return S;
			case PC:
				return P;
			case OC:
				return O;
			// C has nothing to move, so it mirrors to itself.
			case C:
				return C;
		}
		// This is only reached if a constant is added without a case above.
		throw new AssertionError();
	}

	/**
	 * Return this binary order flipped. This effectively flips the two non-context {@link #getFields() fields}.
	 *
	 * @return the order
	 * @throws IllegalArgumentException if this order is not binary
	 */
	public IndexOrder flipBinary() throws IllegalArgumentException {
		switch (this) {
			case SP:
				return IndexOrder.PS;
			case SPC:
				return IndexOrder.PSC;
			case PO:
				return IndexOrder.OP;
			case POC:
				return IndexOrder.OPC;
			case OS:
				return IndexOrder.SO;
			case OSC:
				return IndexOrder.SOC;
			case PS:
				return IndexOrder.SP;
			case OP:
				return IndexOrder.PO;
			case SO:
				return IndexOrder.OS;
			case PSC:
				return IndexOrder.SPC;
			case OPC:
				return IndexOrder.POC;
			case SOC:
				return IndexOrder.OSC;

			// Unary, quad and context-only orders have no two non-context fields to swap.
			default:
				throw new IllegalArgumentException("Not a binary order" + this);
		}
	}
}
