/*
 * Declares named options with defaults and records each one in a static map keyed by its enum
 * constant; an instance reads values through its own Options object.
 */
package com.selrobex.memory.memoryblock;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.google.common.collect.Maps;

import java.util.EnumMap;

public class MemoryOptions {

    enum Standard {
        SPILLING_BUF,
        BLOCK_SIZE,
        ALLOCATE_IMMEDIATELY
    }

    /**
     * Must stay above the option constants, because static fields initialize in textual order and
     * createOption writes into this map.
     */
    private static EnumMap<Standard, Option> OPTIONS = Maps.newEnumMap(Standard.class);

    private static <T> Option<T> createOption(final Standard theName, final T theDefault) {
        Option<T> aOption = Option.create(theName.name(), theDefault);
        OPTIONS.put(theName, aOption);

        return aOption;
    }
    public static final Option<Integer> SPILLING_BUF = createOption(Standard.SPILLING_BUF, 1024);
    /**
     * Default is 1024 * 32 = 32768.
     */
    public static final Option<Integer> BLOCK_SIZE = createOption(Standard.BLOCK_SIZE, 1024 * 32);
    public static final Option<Boolean> ALLOCATE_IMMEDIATELY = createOption(Standard.ALLOCATE_IMMEDIATELY, true);

    private final Options mOptions = Options.create();

    public static MemoryOptions standard() {
        return new MemoryOptions();
    }

    private MemoryOptions() {

    }

    public <V> V get(final Option<V> theOption) {
        return mOptions.get(theOption);
    }
}
