package com.selrobex.drasator.plan.describe;

import com.selrobex.common.util.ClassServiceLoader;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.PlanException;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Utility class for managing the list of available DESCRIBE strategies.</p>
 *
 */
public final class DescribeRegistry {

    private static final Logger LOGGER = LoggerFactory.getLogger(DescribeRegistry.class);

    /**
     * All of the available strategies keyed by lower-cased name; the strategies are looked up by name using {@link #get(String name)}.
     */
    private static final ImmutableMap<String, Supplier<? extends DescribeStrategy>> STRATEGIES;

    /**
     * The supplier hands back this same instance on every lookup, so the instance must be safe to
     * share.
     */
    private static void register(final DescribeStrategy theStrategy, final ImmutableMap.Builder<String, Supplier<? extends DescribeStrategy>> theBuilder) {
        // Names are lower-cased here and in get(), so lookup ignores case.
        theBuilder.put(theStrategy.getName().toLowerCase(), () -> theStrategy);
    }

    /**
     * One instance is made here only to read its name. Every later lookup builds a fresh instance.
     * A class that cannot be instantiated is logged and left out.
     */
    private static void register(final Class<? extends DescribeStrategy> theClass, final ImmutableMap.Builder<String, Supplier<? extends DescribeStrategy>> theBuilder) {
        try {
            DescribeStrategy aStrategy  = theClass.newInstance();
            theBuilder.put(aStrategy.getName().toLowerCase(), () -> instanceOf(theClass));
        }
        catch (InstantiationException | IllegalAccessException e) {
            LOGGER.error("Unable to instantiate the DESCRIBE strategy for class {}, it will be unavailable for queries",
                         theClass.getCanonicalName(), e);
        }
    }

    /**
     * Instantiation failures at lookup time surface as DrasatorException.
     */
    private static DescribeStrategy instanceOf(final Class<? extends DescribeStrategy> theClass) {
        try {
            return theClass.newInstance();
        }
        catch (InstantiationException | IllegalAccessException e) {
            throw new DrasatorException(e);
        }
    }

    static {
        ImmutableMap.Builder<String, Supplier<? extends DescribeStrategy>> aBuilder = ImmutableMap.builder();

        // register the standard strategies first, then any strategies found by the service loader
        register(new DefaultDescribeStrategy(), aBuilder);
        register(new BiDirectionalDescribeStrategy(), aBuilder);
        register(new CBDDescribeStrategy(), aBuilder);

        ClassServiceLoader.classesOf(DescribeStrategy.class)
                          .forEach(c -> register(c, aBuilder));

        // ImmutableMap rejects duplicate keys at build, so a loaded strategy reusing an existing
        // name makes class initialisation fail.
        STRATEGIES = aBuilder.build();
    }

    /**
     * Returns the strategy registered with the given <code>theName</code>; if the strategy isn't found, an exception will be thrown.
     *
     * @param theName the strategy's name
     * @return the strategy which has been registered
     */
    public static DescribeStrategy get(String theName) {
        // A null or empty name throws IllegalArgumentException.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(theName), "DESCRIBE strategy name should not be the empty string");

        final Supplier<? extends DescribeStrategy> aStrategy = STRATEGIES.get(theName.toLowerCase());
        if (aStrategy == null) {
            throw new IllegalArgumentException("Unrecognized DESCRIBE strategy " + theName + ", probably the class hasn't been registered");
        }
        return aStrategy.get();
    }
}
