/*
 * Splits given heap and native memory totals between fixed components by whole-percent shares,
 * with one set of shares per enum constant. Each constant's constructor checks its two share maps
 * before storing them. withAvailableMemory then pairs a constant with byte totals in a
 * MemoryConfiguration, whose getters multiply a component's share by the matching total and divide
 * by 100.
 */
package com.selrobex.common.memory;

import com.selrobex.common.memory.MemoryConfiguration.HeapComponent;
import com.selrobex.common.memory.MemoryConfiguration.NativeComponent;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.EnumMap;

import static com.selrobex.common.memory.MemoryConfiguration.HeapComponent.DICT_INDEX_CACHE;
import static com.selrobex.common.memory.MemoryConfiguration.HeapComponent.DICT_VALUE_CACHE;
import static com.selrobex.common.memory.MemoryConfiguration.NativeComponent.QUERY_MEM_BLOCKS;
import static com.selrobex.common.memory.MemoryConfiguration.NativeComponent.STARROCKS_SIZE;

public enum PredefinedMemoryRatio {
    /**
     * In every constant below, the heap shares sum to exactly 100 and so do the native shares, so
     * no part of either total is left unassigned.
     */
    READ_OPTIMIZED(immutableMap(HeapComponent.class, DICT_VALUE_CACHE, 80, DICT_INDEX_CACHE, 20),
                   immutableMap(NativeComponent.class, QUERY_MEM_BLOCKS, 30, STARROCKS_SIZE, 70)),

    DEFAULT(immutableMap(HeapComponent.class, DICT_VALUE_CACHE, 50, DICT_INDEX_CACHE, 50),
       immutableMap(NativeComponent.class, QUERY_MEM_BLOCKS, 30, STARROCKS_SIZE, 70)),

    WRITE_OPTIMIZED(immutableMap(HeapComponent.class, DICT_VALUE_CACHE, 20, DICT_INDEX_CACHE, 80),
                    immutableMap(NativeComponent.class, QUERY_MEM_BLOCKS, 20, STARROCKS_SIZE, 80)),

    /**
     * A zero share is allowed and gives that component 0 bytes from any total.
     */
    BULK_LOAD(immutableMap(HeapComponent.class, DICT_VALUE_CACHE, 0, DICT_INDEX_CACHE, 100),
              immutableMap(NativeComponent.class, QUERY_MEM_BLOCKS, 0, STARROCKS_SIZE, 100));

    private final ImmutableMap<HeapComponent, Integer> heapComponents;

    private final ImmutableMap<NativeComponent, Integer> nativeComponents;

    PredefinedMemoryRatio(ImmutableMap<HeapComponent, Integer> heapComponents,
                          ImmutableMap<NativeComponent, Integer> nativeComponents) {
        // The maps are keyed by the enum, so a size equal to the number of enum values means every
        // component has an entry. A key passed twice collapses to one entry and fails this check.
        Preconditions.checkArgument(heapComponents.size() == HeapComponent.values().length,
                                    "Missing memory settings for heap components: %s", heapComponents);

        // The shares are summed as a double and must not exceed 100. A total below 100 would leave
        // part of the memory with no component.
        double totalHeapMemory = heapComponents.values().stream().mapToDouble(Integer::intValue).sum();

        Preconditions.checkArgument(totalHeapMemory <= 100, "Invalid memory settings for heap components: %s", heapComponents);
        Preconditions.checkArgument(heapComponents.size() == HeapComponent.values().length,
                                    "Settings missing for some heap components: %s",
                                    Sets.difference(heapComponents.keySet(), Sets.newHashSet(heapComponents.values())));

        // Native shares are held to the same 100 limit. The size check after it ensures that
        // getMemory never looks up a missing native key.
        double totalNativeMemory = nativeComponents.values().stream().mapToDouble(Integer::intValue).sum();

        Preconditions.checkArgument(totalNativeMemory <= 100, "Invalid memory settings for heap components: %s", nativeComponents);
        Preconditions.checkArgument(nativeComponents.size() == NativeComponent.values().length,
                                    "Settings missing for some heap components: %s",
                                    Sets.difference(heapComponents.keySet(), Sets.newHashSet(heapComponents.values())));

        this.heapComponents = heapComponents;
        this.nativeComponents = nativeComponents;
    }


    /**
     * The native total comes first and the heap total second. The result refers to this constant's
     * maps rather than copying them.
     */
    public MemoryConfiguration withAvailableMemory(long theNativeMem, long theHeapMem) {
        return new RatioMemoryConfiguration(this, theNativeMem, theHeapMem);
    }

    private static class RatioMemoryConfiguration implements MemoryConfiguration {
        private final PredefinedMemoryRatio mode;
        private final long heapMem;
        private final long nativeMem;

        private RatioMemoryConfiguration(PredefinedMemoryRatio theMode, long theNativeMem, long theHeapMem) {
            this.mode = theMode;
            this.heapMem = theHeapMem;
            // Only the native total is clamped. A negative value becomes 0, so every native
            // component then gets 0 bytes.
            this.nativeMem = theNativeMem < 0 ? 0 : theNativeMem;
        }

        @Override
        public long getMemory(NativeComponent theComponent) {
            // The Integer share unboxes and widens to long before the multiply, and the division
            // truncates. For example, READ_OPTIMIZED with 333 native bytes gives QUERY_MEM_BLOCKS
            // 30 * 333 / 100 = 99 and STARROCKS_SIZE 70 * 333 / 100 = 233, which together are one
            // byte short of the total.
            return (mode.nativeComponents.get(theComponent) * nativeMem) / 100;
        }

        @Override
        public long getMemory(HeapComponent theComponent) {
            // Heap shares use the same formula. DEFAULT with 1000 heap bytes gives each cache 50 *
            // 1000 / 100 = 500.
            return (mode.heapComponents.get(theComponent) * heapMem) / 100;
        }
    }

    /**
     * Each overload fills an EnumMap, where a repeated key keeps its last value, and copies it
     * into an immutable map that iterates in enum declaration order.
     */
    private static <K extends Enum<K>> ImmutableMap<K, Integer> immutableMap(Class<K> theEnum, K key1, Integer value1) {
        EnumMap<K, Integer> aTmp = new EnumMap<>(theEnum);
        aTmp.put(key1, value1);
        return Maps.immutableEnumMap(aTmp);
    }

    private static <K extends Enum<K>> ImmutableMap<K, Integer> immutableMap(Class<K> theEnum, K key1, Integer value1, K key2, Integer value2) {
        EnumMap<K, Integer> aTmp = new EnumMap<>(theEnum);
        aTmp.put(key1, value1);
        aTmp.put(key2, value2);
        return Maps.immutableEnumMap(aTmp);
    }

    private static <K extends Enum<K>> ImmutableMap<K, Integer> immutableMap(Class<K> theEnum, K key1, Integer value1, K key2, Integer value2, K key3, Integer value3) {
        EnumMap<K, Integer> aTmp = new EnumMap<>(theEnum);
        aTmp.put(key1, value1);
        aTmp.put(key2, value2);
        aTmp.put(key3, value3);
        return Maps.immutableEnumMap(aTmp);
    }

    private static <K extends Enum<K>> ImmutableMap<K, Integer> immutableMap(Class<K> theEnum, K key1, Integer value1, K key2, Integer value2, K key3, Integer value3, K key4, Integer value4) {
        EnumMap<K, Integer> aTmp = new EnumMap<>(theEnum);
        aTmp.put(key1, value1);
        aTmp.put(key2, value2);
        aTmp.put(key3, value3);
        aTmp.put(key4, value4);
        return Maps.immutableEnumMap(aTmp);
    }

    private static <K extends Enum<K>> ImmutableMap<K, Integer> immutableMap(Class<K> theEnum, K key1, Integer value1, K key2, Integer value2, K key3, Integer value3, K key4, Integer value4, K key5, Integer value5) {
        EnumMap<K, Integer> aTmp = new EnumMap<>(theEnum);
        aTmp.put(key1, value1);
        aTmp.put(key2, value2);
        aTmp.put(key3, value3);
        aTmp.put(key4, value4);
        aTmp.put(key5, value5);
        return Maps.immutableEnumMap(aTmp);
    }

    private static <K extends Enum<K>> ImmutableMap<K, Integer> immutableMap(Class<K> theEnum, K key1, Integer value1, K key2, Integer value2, K key3, Integer value3, K key4, Integer value4, K key5, Integer value5, K key6, Integer value6) {
        EnumMap<K, Integer> aTmp = new EnumMap<>(theEnum);
        aTmp.put(key1, value1);
        aTmp.put(key2, value2);
        aTmp.put(key3, value3);
        aTmp.put(key4, value4);
        aTmp.put(key5, value5);
        aTmp.put(key6, value6);
        return Maps.immutableEnumMap(aTmp);
    }
}
