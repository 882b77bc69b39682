/*
 * A SHACL path that reports its allowed IRIs and accepts visitors.
 */
package com.selrobex.drasator.icv.shacl;

import com.drasator.stark.IRI;

import java.util.Set;

/**
 * A SHACL property path.
 */
public interface PropertyPath {

    Set<IRI> getAllowedProperties();

    void accept(PropertyPathVisitor theVisitor);
}
