/*
 * Contract for DataModel serializers; each writer reports the single format it produces.
 */
package com.drasator.model;

import com.selrobex.common.base.Options;

import java.io.OutputStream;

public interface DataModelWriter {

    void write(OutputStream out, DataModel model, Options options);

    DataModelFormat getFormat();
}
