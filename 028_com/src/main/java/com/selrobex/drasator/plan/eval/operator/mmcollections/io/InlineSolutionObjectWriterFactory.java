/*
 * Builds one InlineSolutionObjectWriter at construction and hands that same instance out for every
 * target. Each writer call points it at the given ByteWriter and returns it.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections.io;

import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.ObjectWriter;
import com.selrobex.common.io.ObjectWriterFactory;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.mmcollections.SolutionIO;

import java.util.List;

/**
 * A factory for writing solution variables along with the ordered values
 */
public final class InlineSolutionObjectWriterFactory implements ObjectWriterFactory<Solution> {

    private final InlineSolutionObjectWriter mObjectWriter;

    public InlineSolutionObjectWriterFactory(MappingDictionary theMappings,
                                             List<OrderBy> theOrderedFields,
                                             SolutionIO<Solution> theSolutionIO) {
        mObjectWriter = new InlineSolutionObjectWriter(theMappings, theOrderedFields, theSolutionIO);
    }

    @Override
    public ObjectWriter<Solution> writer(ByteWriter theByteWriter) {
        // The instance is shared, so a writer returned earlier now also writes to this target;
        // only the latest target is active.
        this.mObjectWriter.setByteWriter(theByteWriter);
        return this.mObjectWriter;
    }
}
