/*
 * The lifecycle of an index resource: open and close bracket its use, and dispose, from
 * Disposable, is the final release.
 */
package com.selrobex.memory.structure.search.resource;

import com.selrobex.common.base.Disposable;

public interface IndexResourceProvider extends Disposable {
    void open();

    void close();
}
