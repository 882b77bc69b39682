package com.selrobex.drasator.index;

import com.carrotsearch.hppc.IntObjectHashMap;
import com.carrotsearch.hppc.IntObjectMap;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Each constant lists its fields in key order. Constants without a trailing C put the context
 * first, those ending in C put it last, and C alone is the context-only order.
 */
public enum IndexOrder {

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
     * Maps a packed field sequence to its constant so that getOrder is a single lookup. It is
     * filled by the static block, which runs after every constant exists.
     */
    private static IntObjectMap<IndexOrder> ENCODED_ORDERS = new IntObjectHashMap<>();

    static {
        for (IndexOrder aOrder : values()) {
            ENCODED_ORDERS.put(encodeFields(aOrder.getFields()), aOrder);
        }
    }

    /**
     * Packs two bits per field ordinal, first field highest, then the field count in the lowest
     * three bits. Example: SP has fields C, S, P with ordinals 3, 0, 1. The code goes 3, then 12,
     * then 49, then (49 << 3) | 3 = 395.
     */
    private static int encodeFields(Field[] theFields) {
        int aCode = 0;
        for (Field aField : theFields) {
            aCode = (aCode << 2) | aField.ordinal();
        }
        aCode = (aCode << 3) | theFields.length;
        return aCode;
    }

    /**
     * Field order matters: {S, P, O, C} gives SPOC while {C, S, P, O} gives SPO. Returns null when
     * no constant has exactly this sequence, e.g. an empty array or a repeated field.
     */
    public static IndexOrder getOrder(Field[] theFields) {
        return ENCODED_ORDERS.get(encodeFields(theFields));
    }

    // it is critical that these ordinal values are what is listed as they
    // will be used when determining the ordinal of an order
    public enum Field {
        /**
         * Ordinals must stay within 0..3 because encodeFields gives each field two bits.
         * Reordering these constants changes every code.
         */
        S, P, O, C
    }

    private Field[] mFields;

    IndexOrder(Field... theFields) {
        mFields = theFields;
    }

    public Field[] getFields() {
        return mFields;
    }

    /**
     * Return the {@link com.selrobex.drasator.index.IndexOrder.Field}s as a non-duplicating {@link java.util.Set}.
     *
     * @return the field set
     */
    public Set<Field> getFieldSet() {
        // Builds a fresh HashSet on each call, and the field order is lost.
        return Sets.newHashSet(mFields);
    }

    /**
     * Returns {@code true} if this order's first element is {@link Field#C}
     *
     * @return if the first element is {@link Field#C}
     */
    public boolean isContextFirst() {
        return mFields[0] == Field.C;
    }

    /**
     * Returns {@code true} if this is a ternary order
     *
     * @return is it a ternary order
     */
    public boolean isTernary() {
        // Lengths count the context field too, so ternary means four fields: S, P, O and C.
        return mFields.length == 4;
    }

    /**
     * Returns {@code true} if this is a binary order
     *
     * @return is it a binary order
     */
    public boolean isBinary() {
        return mFields.length == 3;
    }

    /**
     * Returns {@code true} if this is a unary order
     *
     * @return is it a unary order
     */
    public boolean isUnary() {
        return mFields.length == 2;
    }

    /**
     * Returns {@code true} if this is a context only order
     *
     * @return is it a context order
     */
    public boolean isContext() {
        return mFields.length == 1 && mFields[0] == Field.C;
    }

    /**
     * Return the number of elements in the order that do not include the context
     *
     * @return the arity of the order
     */
    public int getArity() {
        // C is always one of the fields, so SPOC gives 3, SP gives 2 and C gives 0.
        return mFields.length - 1;
    }

    /**
     * <p>Invert the context in the order, if the context appears first, remove it, otherwise, add it to the start</p>
     *
     * <pre>
     *     SPOC -> SPO
     *     SPO -> SPOC
     *     SPC -> SP
     *     SP -> SPC
     * </pre>
     *
     * @return the flipped order
     */
    public IndexOrder flipContext() {
        // Keeps the S/P/O sequence and only moves C between first and last place. C has no
        // context-free counterpart, so it maps to itself.
        switch (this) {
            case SPO:
                return IndexOrder.SPOC;
            case SPOC:
                return IndexOrder.SPO;
            case SOP:
                return IndexOrder.SOPC;
            case SOPC:
                return IndexOrder.SOP;
            case POS:
                return IndexOrder.POSC;
            case POSC:
                return IndexOrder.POS;
            case PSO:
                return IndexOrder.PSOC;
            case PSOC:
                return IndexOrder.PSO;
            case OPS:
                return IndexOrder.OPSC;
            case OPSC:
                return IndexOrder.OPS;
            case OSP:
                return IndexOrder.OSPC;
            case OSPC:
                return IndexOrder.OSP;
            case SP:
                return IndexOrder.SPC;
            case SPC:
                return IndexOrder.SP;
            case PO:
                return IndexOrder.POC;
            case POC:
                return IndexOrder.PO;
            case OS:
                return IndexOrder.OSC;
            case OSC:
                return IndexOrder.OS;
            case PS:
                return IndexOrder.PSC;
            case PSC:
                return IndexOrder.PS;
            case OP:
                return IndexOrder.OPC;
            case OPC:
                return IndexOrder.OP;
            case SO:
                return IndexOrder.SOC;
            case SOC:
                return IndexOrder.SO;
            case S:
                return IndexOrder.SC;
            case SC:
                return IndexOrder.S;
            case P:
                return IndexOrder.PC;
            case PC:
                return IndexOrder.P;
            case O:
                return IndexOrder.OC;
            case OC:
                return IndexOrder.O;
            case C:
                return IndexOrder.C;
            default:
                // Reached only if a constant is added without a case here.
                throw new AssertionError();
        }
    }

    /**
     * Swaps the two non-context fields of a binary order and keeps C where it was, e.g. PSC
     * becomes SPC. Ternary, unary and context-only orders throw.
     */
    public IndexOrder flipBinary() throws IllegalArgumentException {
        switch (this) {
            case PS:
                return IndexOrder.SP;
            case PO:
                return IndexOrder.OP;
            case OS:
                return IndexOrder.SO;
            case PSC:
                return IndexOrder.SPC;
            case OPC:
                return IndexOrder.POC;
            case SOC:
                return IndexOrder.OSC;
            case SP:
                return IndexOrder.PS;
            case OP:
                return IndexOrder.PO;
            case SO:
                return IndexOrder.OS;
            case SPC:
                return IndexOrder.PSC;
            case POC:
                return IndexOrder.OPC;
            case OSC:
                return IndexOrder.SOC;
            default:
                throw new IllegalArgumentException("Not a binary order" + this);
        }
    }
}
