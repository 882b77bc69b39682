package com.drasator.stark.io.turtle;

import com.selrobex.common.base.Options;
import com.drasator.stark.io.IOParserContext;
import com.drasator.stark.io.RDFHandler;

import java.io.Reader;

import javax.annotation.Nonnull;

/**
 * The state of one Turtle (or TriG) parse.
 */
public class TurtleParserContext extends IOParserContext {

    /**
     * Whether the parser is inside a TriG graph block.
     */
    public boolean mInGraph = false;

    public TurtleParserContext(@Nonnull final Reader theReader, @Nonnull final RDFHandler theHandler, @Nonnull final Options theOptions) {
        super(theReader, theHandler, theOptions);
    }
}
