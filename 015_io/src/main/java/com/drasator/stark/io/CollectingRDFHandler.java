package com.drasator.stark.io;

import com.drasator.stark.Statement;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * An {@link RDFHandler} giving each statement to a consumer, with the collected result available from {@link #get()}.
 *
 * @param <T> the type of the collected result
 */
public class CollectingRDFHandler<T> extends AbstractRDFHandler implements Supplier<T> {

    private final Consumer<Statement> mConsumer;

    private final Supplier<T> mResult;

    public CollectingRDFHandler(@Nonnull final Consumer<Statement> theConsumer, @Nonnull final Supplier<T> theResult) {
        mConsumer = Objects.requireNonNull(theConsumer);
        mResult = Objects.requireNonNull(theResult);
    }

    @Override
    public void handle(@Nonnull final Statement theStatement) throws RDFHandlerException {
        mConsumer.accept(theStatement);
    }

    /**
     * The result collected so far.
     */
    @Override
    public T get() {
        return mResult.get();
    }

    /**
     * The result collected so far (same as {@link #get()}).
     */
    public T result() {
        return get();
    }
}
