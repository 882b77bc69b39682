package com.selrobex.drasator.index.mvcc;

import com.selrobex.drasator.index.IndexOrder;
import com.drasator.starrocks.index.BinaryOrder;
import com.drasator.starrocks.index.TernaryOrder;
import com.drasator.starrocks.index.UnaryOrder;

/**
 * A static class with some helper methods to convert IndexOrder objects to their type-safe
 * (ternary/binary/unary) counterparts.
 *
 */
public class NativeOrders {

    /**
     * Orders without a trailing C map to the native order with C in front, e.g. SPO to CSPO.
     * Orders ending in C keep their letters, e.g. SPOC to SPOC. Any binary, unary or context order
     * throws IllegalArgumentException. A null order throws NullPointerException from the switch.
     */
    public static TernaryOrder nativeTernaryOrder(IndexOrder theOrder) {
        switch (theOrder) {
            case SPO:
                return TernaryOrder.CSPO;
            case SOP:
                return TernaryOrder.CSOP;
            case PSO:
                return TernaryOrder.CPSO;
            case POS:
                return TernaryOrder.CPOS;
            case OSP:
                return TernaryOrder.COSP;
            case OPS:
                return TernaryOrder.COPS;
            case SPOC:
                return TernaryOrder.SPOC;
            case SOPC:
                return TernaryOrder.SOPC;
            case PSOC:
                return TernaryOrder.PSOC;
            case POSC:
                return TernaryOrder.POSC;
            case OSPC:
                return TernaryOrder.OSPC;
            case OPSC:
                return TernaryOrder.OPSC;
            // Binary and unary orders are rejected with a message naming their kind, so a caller
            // that picked the wrong converter can tell which one it needed.
            case SP:
            case SO:
            case PS:
            case PO:
            case OS:
            case OP:
            case SPC:
            case SOC:
            case PSC:
            case POC:
            case OSC:
            case OPC:
                throw new IllegalArgumentException("Order " + theOrder + " is a binary order, not ternary!");
            case S:
            case P:
            case O:
            case SC:
            case PC:
            case OC:
                throw new IllegalArgumentException("Order " + theOrder + " is a unary order, not ternary!");
            case C:
                throw new IllegalArgumentException("Order " + theOrder + " is the context order!");
            // Reached only by a constant not named in any case above.
            default:
                throw new IllegalArgumentException("Unexpected IndexOrder " + theOrder);
        }
    }

    /**
     * Same rule as the ternary mapping: SP becomes CSP and SPC stays SPC. Ternary, unary and
     * context orders all throw IllegalArgumentException.
     */
    public static BinaryOrder nativeBinaryOrder(IndexOrder theOrder) {
        switch (theOrder) {
            case SPO:
            case SOP:
            case PSO:
            case POS:
            case OSP:
            case OPS:
            case SPOC:
            case SOPC:
            case PSOC:
            case POSC:
            case OSPC:
            case OPSC:
                throw new IllegalArgumentException("Order " + theOrder + " is a ternary order, not binary!");
            case SP:
                return BinaryOrder.CSP;
            case SO:
                return BinaryOrder.CSO;
            case PS:
                return BinaryOrder.CPS;
            case PO:
                return BinaryOrder.CPO;
            case OS:
                return BinaryOrder.COS;
            case OP:
                return BinaryOrder.COP;
            case SPC:
                return BinaryOrder.SPC;
            case SOC:
                return BinaryOrder.SOC;
            case PSC:
                return BinaryOrder.PSC;
            case POC:
                return BinaryOrder.POC;
            case OSC:
                return BinaryOrder.OSC;
            case OPC:
                return BinaryOrder.OPC;
            case S:
            case P:
            case O:
            case SC:
            case PC:
            case OC:
                throw new IllegalArgumentException("Order " + theOrder + " is a unary order, not binary!");
            case C:
                throw new IllegalArgumentException("Order " + theOrder + " is the context order!");
            default:
                throw new IllegalArgumentException("Unexpected IndexOrder " + theOrder);
        }
    }

    /**
     * S becomes CS and SC stays SC. The lone context order C is not treated as unary and throws
     * like the ternary and binary orders.
     */
    public static UnaryOrder nativeUnaryOrder(IndexOrder theOrder) {
        switch (theOrder) {
            case SPO:
            case SOP:
            case PSO:
            case POS:
            case OSP:
            case OPS:
            case SPOC:
            case SOPC:
            case PSOC:
            case POSC:
            case OSPC:
            case OPSC:
                throw new IllegalArgumentException("Order " + theOrder + " is a ternary order, not unary!");
            case SP:
            case SO:
            case PS:
            case PO:
            case OS:
            case OP:
            case SPC:
            case SOC:
            case PSC:
            case POC:
            case OSC:
            case OPC:
                throw new IllegalArgumentException("Order " + theOrder + " is a binary order, not unary!");
            case S:
                return UnaryOrder.CS;
            case P:
                return UnaryOrder.CP;
            case O:
                return UnaryOrder.CO;
            case SC:
                return UnaryOrder.SC;
            case PC:
                return UnaryOrder.PC;
            case OC:
                return UnaryOrder.OC;
            case C:
                throw new IllegalArgumentException("Order " + theOrder + " is the context order!");
            default:
                throw new IllegalArgumentException("Unexpected IndexOrder " + theOrder);
        }
    }

}
