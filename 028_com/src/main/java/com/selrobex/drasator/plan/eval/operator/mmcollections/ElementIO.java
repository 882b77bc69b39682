package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.common.io.ByteReader;

/**
 * Converts between elements of type T and their binary form, accessed through a ByteReader.
 */
public interface ElementIO<T> {

    /**
     * @param theT the element
     * @return the byte reader for input object
     */
    ByteReader getReader(T theT);

    /**
     * @param theBinaryData the source byte reader
     * @return the element from input
     */
    T getElement(ByteReader theBinaryData);
}
