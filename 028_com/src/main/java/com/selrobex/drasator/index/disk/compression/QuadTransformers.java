/*
 * Maps each IndexOrder to one of six fixed permutations of a quad's three components. getX, getY
 * and getZ return the components in the order the index sorts them. create takes values in that
 * same order and puts them back in the quad's own positions, so create(getX(q), getY(q), getZ(q))
 * rebuilds the quad. Each order ending in C shares the transformer of the same order without the
 * C, and the six two-letter orders fall back to SPO or PSO.
 */
package com.selrobex.drasator.index.disk.compression;

import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;

/**
 * Factory for creating and providing {@link QuadTransformer}s for various {@link IndexOrder}
 */
public class QuadTransformers {

    private QuadTransformers() {
    }

    /**
     * Returns one of the shared, stateless instances below; any IndexOrder not listed throws a
     * RuntimeException.
     */
    public static QuadTransformer getTransformer(IndexOrder theOrder) {
        switch(theOrder) {
            case SPO:
            case SPOC:
                return SPO;
            case SOP:
            case SOPC:
                return SOP;
            case POS:
            case POSC:
                return POS;
            case PSO:
            case PSOC:
                return PSO;
            case OPS:
            case OPSC:
                return OPS;
            case OSP:
            case OSPC:
                return OSP;
            // SP, PO and OS and their context forms use SPO, so their x, y and z are the quad's
            // own getX, getY and getZ.
            case SP:
            case SPC:
            case PO:
            case POC:
            case OS:
            case OSC:
                return SPO;
            // PS, OP and SO and their context forms use PSO, which swaps the first two components.
            case PS:
            case PSC:
            case OP:
            case OPC:
            case SO:
            case SOC:
                return PSO;
            default:
                throw new RuntimeException("Unexpected IndexOrder: " + theOrder);
        }
    }

    /**
     * Identity mapping: the components stay in the quad's own order.
     */
    private static final QuadTransformer SPO = new QuadTransformer() {

        @Override
        public long getX(Quad theQuad) {
            return theQuad.getX();
        }

        @Override
        public long getY(Quad theQuad) {
            return theQuad.getY();
        }

        @Override
        public long getZ(Quad theQuad) {
            return theQuad.getZ();
        }

        @Override
        public Quad create(long x, long y, long z, long theContext) {
            return Quads.create(x, y, z, theContext);
        }

        @Override
        public Quad create(long x, long y, long z) {
            return Quads.create(x, y, z);
        }

        @Override
        public String toString() {
            return "SPO";
        }
    };

    /**
     * Swaps the second and third components, and create swaps them back. For example, create(1, 2,
     * 3) builds Quads.create(1, 3, 2).
     */
    private static final QuadTransformer SOP = new QuadTransformer() {

        @Override
        public long getX(Quad theQuad) {
            return theQuad.getX();
        }

        @Override
        public long getY(Quad theQuad) {
            return theQuad.getZ();
        }

        @Override
        public long getZ(Quad theQuad) {
            return theQuad.getY();
        }

        @Override
        public Quad create(long x, long y, long z, long theContext) {
            return Quads.create(x, z, y, theContext);
        }

        @Override
        public Quad create(long x, long y, long z) {
            return Quads.create(x, z, y);
        }

        @Override
        public String toString() {
            return "SOP";
        }

    };

    /**
     * Rotates the components: x is the quad's getY, y its getZ and z its getX. A quad (1, 2, 3)
     * gives x=2, y=3, z=1, and create(2, 3, 1) calls Quads.create(1, 2, 3) to undo that.
     */
    private static final QuadTransformer POS = new QuadTransformer() {

        @Override
        public long getX(Quad theQuad) {
            return theQuad.getY();
        }

        @Override
        public long getY(Quad theQuad) {
            return theQuad.getZ();
        }

        @Override
        public long getZ(Quad theQuad) {
            return theQuad.getX();
        }

        @Override
        public Quad create(long x, long y, long z, long theContext) {
            return Quads.create(z, x, y, theContext);
        }

        @Override
        public Quad create(long x, long y, long z) {
            return Quads.create(z, x, y);
        }

        @Override
        public String toString() {
            return "POS";
        }

    };

    /**
     * Swaps the first two components, which is its own inverse.
     */
    private static final QuadTransformer PSO = new QuadTransformer() {

        @Override
        public long getX(Quad theQuad) {
            return theQuad.getY();
        }

        @Override
        public long getY(Quad theQuad) {
            return theQuad.getX();
        }

        @Override
        public long getZ(Quad theQuad) {
            return theQuad.getZ();
        }

        @Override
        public Quad create(long x, long y, long z, long theContext) {
            return Quads.create(y, x, z, theContext);
        }

        @Override
        public Quad create(long x, long y, long z) {
            return Quads.create(y, x, z);
        }

        @Override
        public String toString() {
            return "PSO";
        }

    };

    /**
     * Swaps the first and third components, which is also its own inverse.
     */
    private static final QuadTransformer OPS = new QuadTransformer() {

        @Override
        public long getX(Quad theQuad) {
            return theQuad.getZ();
        }

        @Override
        public long getY(Quad theQuad) {
            return theQuad.getY();
        }

        @Override
        public long getZ(Quad theQuad) {
            return theQuad.getX();
        }

        @Override
        public Quad create(long x, long y, long z, long theContext) {
            return Quads.create(z, y, x, theContext);
        }

        @Override
        public Quad create(long x, long y, long z) {
            return Quads.create(z, y, x);
        }

        @Override
        public String toString() {
            return "OPS";
        }

    };

    /**
     * Rotates the other way from POS: x is getZ, y is getX and z is getY. A quad (1, 2, 3) gives
     * x=3, y=1, z=2, and create(3, 1, 2) calls Quads.create(1, 2, 3).
     */
    private static final QuadTransformer OSP = new QuadTransformer() {

        @Override
        public long getX(Quad theQuad) {
            return theQuad.getZ();
        }

        @Override
        public long getY(Quad theQuad) {
            return theQuad.getX();
        }

        @Override
        public long getZ(Quad theQuad) {
            return theQuad.getY();
        }

        @Override
        public Quad create(long x, long y, long z, long theContext) {
            return Quads.create(y, z, x, theContext);
        }

        @Override
        public Quad create(long x, long y, long z) {
            return Quads.create(y, z, x);
        }

        @Override
        public String toString() {
            return "OSP";
        }

    };
}
