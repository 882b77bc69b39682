package com.drasator.stark.query.io;

import com.selrobex.common.base.Options;

import java.io.OutputStream;

import javax.annotation.Nonnull;

/**
 * Makes writers of a query result format. Factories are found with {@link java.util.ServiceLoader} or
 * {@link QueryResultWriters#register registered}.
 */
public interface QueryResultWriterFactory {

    @Nonnull
    QueryResultFormat format();

    @Nonnull
    QueryResultWriter create(@Nonnull OutputStream theOutputStream, @Nonnull Options theOptions);
}
