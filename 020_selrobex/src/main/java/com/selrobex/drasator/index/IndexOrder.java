package com.selrobex.drasator.index;

import com.carrotsearch.hppc.IntObjectHashMap;
import com.carrotsearch.hppc.IntObjectMap;
import com.google.common.collect.Sets;

import java.util.Set;

/**
* Enumeration of the possible index orders of unary, binary, ternary, and quaternary index
* structures.
*/
public enum IndexOrder {
	/**
	 * Context-first orders: C leads the field list but is left out of the name, so SPO holds four
	 * fields and still counts as ternary.
	 */
	SPO(Field.C, Field.S, Field.P, Field.O),SOP(Field.C, Field.S, Field.O, Field.P),
	PSO(Field.C, Field.P, Field.S, Field.O),POS(Field.C, Field.P, Field.O, Field.S),
	OSP(Field.C, Field.O, Field.S, Field.P),OPS(Field.C, Field.O, Field.P, Field.S),

	SP(Field.C, Field.S, Field.P),SO(Field.C, Field.S, Field.O),
	PS(Field.C, Field.P, Field.S),PO(Field.C, Field.P, Field.O),
	OS(Field.C, Field.O, Field.S),OP(Field.C, Field.O, Field.P),

	S(Field.C, Field.S),
	P(Field.C, Field.P),
	O(Field.C, Field.O),
	
	/* These orders are used by auxilliary indexes */
	SPOC(Field.S, Field.P, Field.O, Field.C),SOPC(Field.S, Field.O, Field.P, Field.C),
	PSOC(Field.P, Field.S, Field.O, Field.C),POSC(Field.P, Field.O, Field.S, Field.C),
	OSPC(Field.O, Field.S, Field.P, Field.C),OPSC(Field.O, Field.P, Field.S, Field.C),

	SPC(Field.S, Field.P, Field.C),SOC(Field.S, Field.O, Field.C),
	PSC(Field.P, Field.S, Field.C),POC(Field.P, Field.O, Field.C),
	OSC(Field.O, Field.S, Field.C),OPC(Field.O, Field.P, Field.C),

	SC(Field.S, Field.C),
	PC(Field.P, Field.C),
	OC(Field.O, Field.C),

	/**
	 * The only order with arity 0; it is neither ternary, binary nor unary.
	 */
	C(Field.C),

	// no-context versions for RDF Triples collection
	SP_NOC(false, Field.S, Field.P),SO_NOC(false, Field.S, Field.O),
	PS_NOC(false, Field.P, Field.S),PO_NOC(false, Field.P, Field.O),
	OS_NOC(false, Field.O, Field.S),OP_NOC(false, Field.O, Field.P),

	S_NOC(false, Field.S),
	P_NOC(false, Field.P),
	O_NOC(false, Field.O);

	private static IntObjectMap<IndexOrder> ENCODED_ORDERS = new IntObjectHashMap<IndexOrder>();

	static {
		// ENCODED_ORDERS is declared above this block and the enum constants exist before any
		// static block runs, so values() is complete and the map is not null here.
		for (IndexOrder aOrder : IndexOrder.values()) {
			ENCODED_ORDERS.put(encodeFields(aOrder.getFields()), aOrder);
		}
	}

	/**
	 * Packs each field's ordinal into two bits, outermost first, then the field count into three
	 * bits. For PO (C, P, O): 3, then 3*4+1 = 13, then 13*4+2 = 54, then 54*8+3 = 435.
	 */
	private static int encodeFields(final Field[] theFields) {
		int aCode = 0;
		for (Field aField : theFields) {
			aCode = (aCode << 2) | aField.ordinal();
		}
		aCode = (aCode << 3) | theFields.length;
		return aCode;
	}

	/**
	 * Returns the order for the given fields, or {@code null} if there is no order for the given fields
	 */
	public static IndexOrder getOrder(Field[] theFields) {
		// Matching needs the same fields in the same order, so {S, P} finds SP_NOC while {C, S, P}
		// finds SP.
		return ENCODED_ORDERS.get(encodeFields(theFields));
	}

	/**
	 * Enumeration over the Fields associated with triples/statements/quads/quints
	 *
	 */
	public enum Field {
		/**
		 * Ordinals serve as 2-bit codes in encodeFields, so there can be at most four constants,
		 * and their order fixes every code.
		 */
		S,P,O,C;
	}

	/* The fields of this order, outermost first */
	private final Field[] mFields;

	/* To indicate whether or not a given index has an associated context */
	private final boolean mHasContext;

	/**
	 * Orders built without the flag carry a context field.
	 */
	IndexOrder(final Field... theFields) {
		this(true, theFields);
	}

	IndexOrder(final boolean theHasContext, final Field... theFields) {
		mHasContext = theHasContext;
		mFields = theFields;
	}

	/**
	 * Return the Fields for this IndexOrder. The Field at the
	 * 0th index is the outermost, whereas the last Field
	 * is the inner most.
	 */
	public Field[] getFields() {
		// This is the constant's own array, not a copy, so writing to it changes this order for
		// every user.
		return mFields;
	}

	public Set<Field> getFieldSet() {
		// A new set on each call; changing it leaves the order untouched.
		return Sets.newHashSet(mFields);
	}

	/**
	 * Return true if the context is first in this IndexOrder.
	 */
	public boolean isContextFirst() {
		return mFields[0] == Field.C;
	}

	/**
	 * Return true if the context is last in this IndexOrder.
	 */
	public boolean isContextLast() {
		// Orders without context are never context-last, and C counts as context-first.
		return mHasContext && mFields[0] != Field.C;
	}

	/**
	 * Return true if this is a ternary IndexOrder.
	 */
	public boolean isTernary() {
		// With context the field count includes C, so it is one more than the arity; the binary
		// and unary checks follow the same rule.
		return (mHasContext && mFields.length == 4) || (!mHasContext && mFields.length == 3);
	}

	/**
	 * Return true if this is a binary IndexOrder.
	 */
	public boolean isBinary() {
		return (mHasContext && mFields.length == 3) || (!mHasContext && mFields.length == 2);
	}

	/**
	 * Return true if this is a unary IndexOrder.
	 */
	public boolean isUnary() {
		return (mHasContext && mFields.length == 2) || (!mHasContext && mFields.length == 1);
	}

	/**
	 * Return true if this index order is the context
	 */
	public boolean isContext() {
		return this == C;
	}

    public boolean hasContext() {
        return mHasContext;
    }

	/**
	 * Return the arity of this IndexOrder.
	 */
	public int getArity() {
		// SPO gives 3, SP_NOC gives 2, C gives 0.
		return mHasContext ? mFields.length-1 : mFields.length;
	}

	/**
	 * Get the associated IndexOrder that has the context swapped in or out of first
	 * position.
	 * <p>
	 * e.g. SPOC.flipContext() == SPO, SPO.flipContext() == SPOC
	 * <p>
	 * This is useful if an index is only needed with the context first or last.
	 */
	public IndexOrder flipContext() {
		// Orders without context have no counterpart and map to themselves.
		if (!mHasContext) {
			return this;
		}

		switch(this) {
			case SPO: return SPOC;
			case SOP: return SOPC;
			case PSO: return PSOC;
			case POS: return POSC;
			case OSP: return OSPC;
			case OPS: return OPSC;

			case SP: return SPC;
			case SO: return SOC;
			case PS: return PSC;
			case PO: return POC;
			case OS: return OSC;
			case OP: return OPC;

			case S: return SC;
			case P: return PC;
			case O: return OC;

			case SPOC: return SPO;
			case SOPC: return SOP;
			case PSOC: return PSO;
			case POSC: return POS;
			case OSPC: return OSP;
			case OPSC: return OPS;

			case SPC: return SP;
			case SOC: return SO;
			case PSC: return PS;
			case POC: return PO;
			case OSC: return OS;
			case OPC: return OP;

			case SC: return S;
			case PC: return P;
			case OC: return O;

			// the context order maps to itself
			case C: return C;

			// Reached only by a context-bearing constant not listed in this switch.
			default:
				throw new AssertionError();
		}
	}

	/**
	 * Flip a binary fields order, e.g., SP will return PS or SPC will return PSC.
	 */
	public IndexOrder flipBinary() throws IllegalArgumentException {
		switch(this) {
			case SP: return PS;
			case SO: return OS;
			case PS: return SP;
			case PO: return OP;
			case OS: return SO;
			case OP: return PO;

			case SPC: return PSC;
			case SOC: return OSC;
			case PSC: return SPC;
			case POC: return OPC;
			case OSC: return SOC;
			case OPC: return POC;

			case SP_NOC: return PS_NOC;
			case SO_NOC: return OS_NOC;
			case PS_NOC: return SP_NOC;
			case PO_NOC: return OP_NOC;
			case OS_NOC: return SO_NOC;
			case OP_NOC: return PO_NOC;

			// Ternary and unary orders, and C, end up here.
			default: throw new IllegalArgumentException("Not a binary order" + this);
		}
	}
}
