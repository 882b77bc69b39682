/*
 * Lists the orderings of subject, predicate, object and context fields an index can sort by, each
 * constant holding its field sequence. A static map keyed by a packed integer code lets getOrder
 * turn a field array back into its constant. flipContext and flipBinary convert between related
 * orders, and the predicates classify an order by how many fields it has.
 */
package com.selrobex.drasator.index;

import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.IntObjectOpenHashMap;

/**
 * <p>
 * Enumerated possible index orders given for the (subject, predicate, object, context) components.
 * </p>
 */
public enum IndexOrder {
    /**
     * Orders with the context field first; the shorter ones leave out the last one or two
     * non-context fields.
     */
    SPO(Field.C, Field.S, Field.P, Field.O),
    SOP(Field.C, Field.S, Field.O, Field.P),
    PSO(Field.C, Field.P, Field.S, Field.O),
    POS(Field.C, Field.P, Field.O, Field.S),
    OSP(Field.C, Field.O, Field.S, Field.P),
    OPS(Field.C, Field.O, Field.P, Field.S),

    SP(Field.C, Field.S, Field.P),
    SO(Field.C, Field.S, Field.O),
    PS(Field.C, Field.P, Field.S),
    PO(Field.C, Field.P, Field.O),
    OS(Field.C, Field.O, Field.S),
    OP(Field.C, Field.O, Field.P),

    S(Field.C, Field.S),
    P(Field.C, Field.P),
    O(Field.C, Field.O),


    /**
     * The same orderings with context moved to the last position.
     */
    SPOC(Field.S, Field.P, Field.O, Field.C),
    SOPC(Field.S, Field.O, Field.P, Field.C),
    PSOC(Field.P, Field.S, Field.O, Field.C),
    POSC(Field.P, Field.O, Field.S, Field.C),
    OSPC(Field.O, Field.S, Field.P, Field.C),
    OPSC(Field.O, Field.P, Field.S, Field.C),

    SPC(Field.S, Field.P, Field.C),
    SOC(Field.S, Field.O, Field.C),
    PSC(Field.P, Field.S, Field.C),
    POC(Field.P, Field.O, Field.C),
    OSC(Field.O, Field.S, Field.C),
    OPC(Field.O, Field.P, Field.C),

    SC(Field.S, Field.C),
    PC(Field.P, Field.C),
    OC(Field.O, Field.C),

    C(Field.C);

    /**
     * Filled once in the static block below, after every constant exists, so values() already
     * returns all of them.
     */
    private static IntObjectMap<IndexOrder> ENCODED_ORDERS;

    static {
        ENCODED_ORDERS = new IntObjectOpenHashMap<IndexOrder>();

        for (IndexOrder aOrder : values()) {
            ENCODED_ORDERS.put(encodeFields(aOrder.getFields()), aOrder);
        }
    }

    /**
     * Packs each field ordinal (S=0, P=1, O=2, C=3) into two bits, then appends the field count.
     * For SP (C, S, P): 3, then 12, then 49, and finally (49 << 2) | 3 = 199.
     */
    private static int encodeFields(Field[] theFields) {
        int aCode = 0;
        for (Field aField : theFields) {
            aCode = (aCode << 2) | aField.ordinal();
        }

        aCode = (aCode << 2) | theFields.length;

        return aCode;
    }

    /**
     * Uses the same encoding as the static block, so the array must list the fields in exactly the
     * order of a constant's getFields().
     */
    public static IndexOrder getOrder(Field[] theFields) {
        return ENCODED_ORDERS.get(encodeFields(theFields));
    }

    public enum Field {
        S, P, O, C
    }

    private Field[] mFields;

    private IndexOrder(Field... theFields) {
        mFields = theFields;
    }

    /**
     * Returns the constant's own array rather than a copy, so callers must not modify it or the
     * encoded lookup keys stop matching.
     */
    public Field[] getFields() {
        return mFields;
    }

    public boolean isContextFirst() {
        return mFields[0] == Field.C;
    }

    /**
     * The counts include the context field, so a ternary order such as SPO has four entries.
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
     * Counts only the non-context fields: SPO has 4 fields and arity 3, and C has arity 0.
     */
    public int getArity() {
        return mFields.length - 1;
    }

    /**
     * Moves context between the front and the back while keeping the other fields in order (SPO
     * becomes SPOC and back), and C maps to itself. Every current constant has a case, so none of
     * them reaches the default.
     */
    public IndexOrder flipContext() {
        switch(this) {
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

            case C:
                return C;

            default:
                throw new AssertionError();
        }
    }

    /**
     * Swaps the two non-context fields and leaves context where it is, so SPC becomes PSC. Orders
     * without exactly two non-context fields throw.
     */
    public IndexOrder flipBinary() throws IllegalArgumentException {
        switch(this) {
            case SP:
                return PS;
            case SPC:
                return PSC;
            case PO:
                return OP;
            case POC:
                return OPC;
            case OS:
                return SO;
            case OSC:
                return SOC;
            case PS:
                return SP;
            case OP:
                return PO;
            case SO:
                return OS;

            case PSC:
                return SPC;
            case OPC:
                return POC;
            case SOC:
                return OSC;

            default:
                throw new IllegalArgumentException("Not a binary order" + this);
        }
    }

}
