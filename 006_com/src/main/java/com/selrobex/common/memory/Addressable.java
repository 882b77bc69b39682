package com.selrobex.common.memory;

/**
 * <p>Simple interface indicating class has access to a native address _or_ is represented by one.  Can be helpful, for
 * example, to distinguish compact data whose natural encoding is packed into long, such as RDF statements.</p>
 *
 */
public interface Addressable {
    /**
     * Returns the address by which the object is accessed or represented
     * @return the address 
     */
    long address();
}
