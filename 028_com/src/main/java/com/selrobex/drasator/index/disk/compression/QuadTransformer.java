package com.selrobex.drasator.index.disk.compression;

import com.selrobex.drasator.index.Quad;

/**
 * Interface to handle the transformation of a {@link com.selrobex.drasator.index.Quad}
 * into its x, y and z components in a different index ordering, and back.
 */
public interface QuadTransformer {
    /**
     * Return the X component of the transformed quad
     * @param theQuad the quad
     * @return the x component
     */
    long getX(Quad theQuad);

    /**
     * Return the Y component of the transformed quad
     * @param theQuad the quad
     * @return the y component
     */
    long getY(Quad theQuad);

    /**
     * Return the Z component of the transformed quad
     * @param theQuad the quad
     * @return the z component
     */
    long getZ(Quad theQuad);

    /**
     * Create and return a {@link com.selrobex.drasator.index.Quad} from transformed quad components
     * @param x the x of the Quad
     * @param y the y of the Quad
     * @param z the z of the Quad
     * @param theContext the context of the Quad
     * @return the quad
     */
    Quad create(long x, long y, long z, long theContext);

    /**
     * Create and return a {@link com.selrobex.drasator.index.Quad} from transformed quad components
     * @param x the x of the Quad
     * @param y the y of the Quad
     * @param z the z of the Quad
     * @return the quad
     */
    Quad create(long x, long y, long z);
}
