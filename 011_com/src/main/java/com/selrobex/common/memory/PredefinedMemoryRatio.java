/*
 * Holds named presets of percentage splits for three memory groups: heap components, native
 * components and the components of the Starrocks enum. Each constant owns mutable maps that are
 * checked at class load and can be overridden from a string-keyed map. It hands out snapshot
 * copies, or a live MemoryConfiguration that turns percentages into amounts. Because enum
 * constants are single instances, an override through setRatios changes the preset for every
 * caller in the process, including configurations already created from it.
 */
package com.selrobex.common.memory;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public enum PredefinedMemoryRatio {
    /**
     * Each preset's percentages sum to exactly 100 per group, for instance 20+30+15+10+25 for the
     * Starrocks split here; the checks only demand that every constant appears and that a group
     * does not exceed 100.
     */
    READ_OPTIMIZED(mutableMap(MemoryConfiguration.HeapComponent.class, MemoryConfiguration.HeapComponent.DICT_VALUE_CACHE, 80,
            MemoryConfiguration.HeapComponent.DICT_INDEX_CACHE, 20),
            mutableMap(MemoryConfiguration.NativeComponent.class, MemoryConfiguration.NativeComponent.QUERY_MEM_BLOCKS, 30,
                    MemoryConfiguration.NativeComponent.STARROCKS_SIZE, 70),
            mutableMap(MemoryConfiguration.StarrocksComponent.class,
                    MemoryConfiguration.StarrocksComponent.MEMTABLE, 20,
                    MemoryConfiguration.StarrocksComponent.BLOCK_CACHE, 30,
                    MemoryConfiguration.StarrocksComponent.DICT_BLOCK_CACHE, 15,
                    MemoryConfiguration.StarrocksComponent.TXN_BLOCK_CACHE, 10,
                    MemoryConfiguration.StarrocksComponent.UNTRACKED_MEMORY, 25)),

    DEFAULT(mutableMap(MemoryConfiguration.HeapComponent.class, MemoryConfiguration.HeapComponent.DICT_VALUE_CACHE, 50,
            MemoryConfiguration.HeapComponent.DICT_INDEX_CACHE, 50),
            mutableMap(MemoryConfiguration.NativeComponent.class, MemoryConfiguration.NativeComponent.QUERY_MEM_BLOCKS, 30,
                    MemoryConfiguration.NativeComponent.STARROCKS_SIZE, 70),
            mutableMap(MemoryConfiguration.StarrocksComponent.class, MemoryConfiguration.StarrocksComponent.MEMTABLE, 40,
                    MemoryConfiguration.StarrocksComponent.BLOCK_CACHE, 20,
            MemoryConfiguration.StarrocksComponent.DICT_BLOCK_CACHE, 10,
                    MemoryConfiguration.StarrocksComponent.TXN_BLOCK_CACHE, 5,
                    MemoryConfiguration.StarrocksComponent.UNTRACKED_MEMORY, 25)),

    WRITE_OPTIMIZED(mutableMap(MemoryConfiguration.HeapComponent.class, MemoryConfiguration.HeapComponent.DICT_VALUE_CACHE, 20,
            MemoryConfiguration.HeapComponent.DICT_INDEX_CACHE, 80),
            mutableMap(MemoryConfiguration.NativeComponent.class, MemoryConfiguration.NativeComponent.QUERY_MEM_BLOCKS, 20,
                    MemoryConfiguration.NativeComponent.STARROCKS_SIZE, 80),
            mutableMap(MemoryConfiguration.StarrocksComponent.class, MemoryConfiguration.StarrocksComponent.MEMTABLE, 40,
                    MemoryConfiguration.StarrocksComponent.BLOCK_CACHE, 15,
                    MemoryConfiguration.StarrocksComponent.DICT_BLOCK_CACHE, 10,
                    MemoryConfiguration.StarrocksComponent.TXN_BLOCK_CACHE, 10,
                    MemoryConfiguration.StarrocksComponent.UNTRACKED_MEMORY, 25)),

    /**
     * Zero entries are allowed: with QUERY_MEM_BLOCKS at 0, getMemory returns 0 for query blocks
     * whatever native budget is given.
     */
    BULK_LOAD(mutableMap(MemoryConfiguration.HeapComponent.class, MemoryConfiguration.HeapComponent.DICT_VALUE_CACHE, 0,
            MemoryConfiguration.HeapComponent.DICT_INDEX_CACHE, 100),
            mutableMap(MemoryConfiguration.NativeComponent.class, MemoryConfiguration.NativeComponent.QUERY_MEM_BLOCKS, 0,
                    MemoryConfiguration.NativeComponent.STARROCKS_SIZE, 100),
            mutableMap(MemoryConfiguration.StarrocksComponent.class, MemoryConfiguration.StarrocksComponent.MEMTABLE, 1,
                    MemoryConfiguration.StarrocksComponent.BLOCK_CACHE, 0,
                    MemoryConfiguration.StarrocksComponent.DICT_BLOCK_CACHE, 3,
                    MemoryConfiguration.StarrocksComponent.TXN_BLOCK_CACHE, 0,
                    MemoryConfiguration.StarrocksComponent.UNTRACKED_MEMORY, 96));

    /**
     * These are mutable HashMaps shared with every RatioMemoryConfiguration made from this
     * constant; setRatios writes into them, while the getters hand out copies.
     */
    private final Map<MemoryConfiguration.HeapComponent, Integer> heapComponents;
    private final Map<MemoryConfiguration.NativeComponent, Integer> nativeComponents;
    private final Map<MemoryConfiguration.StarrocksComponent, Integer> starrocksRatios;


    PredefinedMemoryRatio(final Map<MemoryConfiguration.HeapComponent, Integer> heapComponents,
                          final Map<MemoryConfiguration.NativeComponent, Integer> nativeComponents,
                          final Map<MemoryConfiguration.StarrocksComponent, Integer> starrocksComponents) {
        // A failing check here aborts enum initialization, so the first use of the enum throws
        // ExceptionInInitializerError instead of yielding a preset with missing or oversized
        // ratios.
        validateComponent(heapComponents, MemoryConfiguration.HeapComponent.values().length, "heap");
        validateComponent(nativeComponents, MemoryConfiguration.NativeComponent.values().length, "native");
        validateComponent(starrocksComponents, MemoryConfiguration.StarrocksComponent.values().length, "starrocks");
        this.heapComponents = heapComponents;
        this.nativeComponents = nativeComponents;
        this.starrocksRatios = starrocksComponents;
    }

    /**
     * The keys are constants of one enum, so a size equal to the number of constants means every
     * constant has an entry. That is what keeps the map lookups in RatioMemoryConfiguration from
     * returning null.
     */
    private <T extends Enum<T>> void validateComponent(Map<T, Integer> theComponents, int theValuesNum, String theMnemonic) {
        Preconditions.checkArgument(theComponents.size() == theValuesNum,
                "Settings missing for some " + theMnemonic + " components: %s", Sets.difference(theComponents.keySet(), Sets.newHashSet(theComponents.values())));
        validate(theComponents, theMnemonic);
    }


    /**
     * Parameter order is native first, then heap, matching the private constructor; swapping the
     * arguments silently swaps the budgets.
     */
    public MemoryConfiguration withAvailableMemory(long nativeMem, long heapMem) {
        return new RatioMemoryConfiguration(this, nativeMem, heapMem);
    }

    /**
     * Returns a snapshot: later setRatios calls are not reflected in a map already returned.
     */
    public ImmutableMap<MemoryConfiguration.StarrocksComponent, Integer> getStarrocksRatios() {
        return ImmutableMap.copyOf(this.starrocksRatios);
    }

    public ImmutableMap<MemoryConfiguration.HeapComponent, Integer> getHeapRatios() {
        return ImmutableMap.copyOf(this.heapComponents);
    }

    public ImmutableMap<MemoryConfiguration.NativeComponent, Integer> getNativeRatios() {
        return ImmutableMap.copyOf(this.nativeComponents);
    }

    /**
     * Each key is matched against the option strings of all three enums, and unknown keys are
     * ignored. Values go through String.valueOf then Float.valueOf and are truncated, so 12.7 or
     * "12.7" becomes 12. A null or non-numeric value throws NumberFormatException before any
     * shared map is touched. Partial input is allowed: setting only memtable to 50 over DEFAULT
     * gives 50+20+10+5+25 = 110 and is rejected, while 30 is accepted with a total of 90.
     */
    public void setRatios(Map<String, Object> theJsonMap) {
        Map<MemoryConfiguration.StarrocksComponent, Integer> aStarrocksRatios = new HashMap<>(starrocksRatios);
        Map<MemoryConfiguration.HeapComponent, Integer> aHeapComponents = new HashMap<>(heapComponents);
        Map<MemoryConfiguration.NativeComponent, Integer> aNativeComponents = new HashMap<>(nativeComponents);

        for (Map.Entry<String, Object> aEntry : theJsonMap.entrySet()) {
            // starrocks components
            MemoryConfiguration.StarrocksComponent aRatioStatus = MemoryConfiguration.StarrocksComponent.getInstance(aEntry.getKey());
            if (aRatioStatus != null) {
                aStarrocksRatios.put(aRatioStatus, Float.valueOf(String.valueOf(aEntry.getValue())).intValue());
            }

            // heap components
            MemoryConfiguration.HeapComponent aHeapComponent = MemoryConfiguration.HeapComponent.getInstance(aEntry.getKey());
            if (aHeapComponent != null) {
                aHeapComponents.put(aHeapComponent, Float.valueOf(String.valueOf(aEntry.getValue())).intValue());
            }

            // native components
            MemoryConfiguration.NativeComponent aNativeComponent = MemoryConfiguration.NativeComponent.getInstance(aEntry.getKey());
            if (aNativeComponent != null) {
                aNativeComponents.put(aNativeComponent, Float.valueOf(String.valueOf(aEntry.getValue())).intValue());
            }
        }

        // Validation runs on the copies after all entries are applied; the shared maps are updated
        // only when every total is accepted.
        validate(aStarrocksRatios, "Starrocks component");
        validate(aHeapComponents, "Heap component");
        validate(aNativeComponents, "Native component");
        // putAll over the full copies replaces every entry, since each copy started with all keys
        // of its group.
        this.starrocksRatios.putAll(aStarrocksRatios);
        this.heapComponents.putAll(aHeapComponents);
        this.nativeComponents.putAll(aNativeComponents);
    }

    /**
     * The values are summed as doubles, so many large values cannot overflow int. Only an upper
     * bound of 100 is enforced, so a total below 100 leaves part of the budget unassigned by
     * getMemory.
     */
    private <T> void validate(Map<T, Integer> theComponentConfig, String theComponent) {
        double totalHeapMemory = theComponentConfig.values().stream().mapToDouble(Integer::intValue).sum();
        Preconditions.checkArgument(totalHeapMemory <= 100,
                "Invalid memory settings for " + theComponent + " components: %s", theComponentConfig);
    }

    /**
     * Keys are prefixed by group, such as Heap.dict_value, and appended after the constant name;
     * the HashMap gives no fixed order of entries.
     */
    @Override
    public String toString() {
        Map<String, String> aResultMap = new HashMap<>();
        for (Map.Entry<MemoryConfiguration.HeapComponent, Integer> aEntry : heapComponents.entrySet()) {
            aResultMap.put("Heap." + aEntry.getKey().getOption(), String.valueOf(aEntry.getValue()));
        }

        for (Map.Entry<MemoryConfiguration.NativeComponent, Integer> aEntry : nativeComponents.entrySet()) {
            aResultMap.put("Native." + aEntry.getKey().getOption(), String.valueOf(aEntry.getValue()));
        }

        for (Map.Entry<MemoryConfiguration.StarrocksComponent, Integer> aEntry : starrocksRatios.entrySet()) {
            aResultMap.put("Starrocks." + aEntry.getKey().getOption(), String.valueOf(aEntry.getValue()));
        }

        return super.toString() + aResultMap.toString();
    }

    /**
     * Holds no copy of the ratios: each getMemory call reads the preset's current maps, so
     * percentages changed later by setRatios apply to existing instances.
     */
    private static class RatioMemoryConfiguration implements MemoryConfiguration {
        private final PredefinedMemoryRatio mode;
        private final long heapMem;
        private final long nativeMem;

        private RatioMemoryConfiguration(PredefinedMemoryRatio theMode, long theNativeMem, long theHeapMem) {
            this.mode = theMode;
            this.heapMem = theHeapMem;
            // A negative native budget is treated as 0, which makes every native share 0.
            this.nativeMem = theNativeMem < 0 ? 0 : theNativeMem;
        }

        @Override
        public long getMemory(MemoryConfiguration.NativeComponent component) {
            // Multiplies before dividing in long arithmetic and truncates the result: 30 percent
            // of 999 is 30 * 999 / 100 = 29970 / 100 = 299.
            return (this.mode.nativeComponents.get(component)) * nativeMem / 100;
        }

        @Override
        public long getMemory(MemoryConfiguration.HeapComponent component) {
            return (this.mode.heapComponents.get(component)) * heapMem / 100;
        }
    }

    /**
     * Builds through an EnumMap and then copies into a HashMap, giving a mutable map that
     * setRatios can write to. Passing the same key twice keeps the later value and shrinks the
     * size, which validateComponent then rejects.
     */
    private static <K extends Enum<K>> Map<K, Integer> mutableMap(Class<K> clazz,
                                                                  K k1, Integer v1,
                                                                  K k2, Integer v2) {
        EnumMap<K, Integer> map = new EnumMap<K, Integer>(clazz);
        map.put(k1, v1);
        map.put(k2, v2);
        return new HashMap<K, Integer>(map);
    }

    /**
     * Five-entry variant used for the Starrocks group, which has exactly five constants.
     */
    private static <K extends Enum<K>> Map<K, Integer> mutableMap(Class<K> clazz,
                                                                  K k1, Integer v1,
                                                                  K k2, Integer v2,
                                                                  K k3, Integer v3,
                                                                  K k4, Integer v4,
                                                                  K k5, Integer v5) {
        EnumMap<K, Integer> map = new EnumMap<K, Integer>(clazz);
        map.put(k1, v1);
        map.put(k2, v2);
        map.put(k3, v3);
        map.put(k4, v4);
        map.put(k5, v5);
        return new HashMap<K, Integer>(map);
    }

}
