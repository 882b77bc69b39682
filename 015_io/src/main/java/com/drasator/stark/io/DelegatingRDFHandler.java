package com.drasator.stark.io;

import javax.annotation.Nonnull;

/**
 * An {@link RDFHandler} handing every event to the handler it wraps; subclasses override the events they change.
 */
public class DelegatingRDFHandler extends ForwardingRDFHandler {

    public DelegatingRDFHandler(@Nonnull final RDFHandler theDelegate) {
        super(theDelegate);
    }
}
