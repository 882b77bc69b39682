/*
 * Declares how a memory budget is queried per component and defines three component enums, each
 * mapping its constants to a lowercase option string and back through a static lookup map filled
 * once at class load. getInstance translates external setting keys into constants and returns null
 * for any unknown string.
 */
package com.selrobex.common.memory;

import java.util.HashMap;
import java.util.Map;

/**
 * Described memory config options.
 */
public interface MemoryConfiguration {
    long getMemory(NativeComponent theComponent);

    long getMemory(HeapComponent theComponent);


    enum StarrocksComponent {
        MEMTABLE("memtable"),
        BLOCK_CACHE("block_cache"),
        DICT_BLOCK_CACHE("dict_block_cache"),
        TXN_BLOCK_CACHE("txn_block_cache"),
        UNTRACKED_MEMORY("untracked_memory");

        private final String mOption;

        private final static Map<String, StarrocksComponent> mStarrocksRatiosMap = new HashMap<>();

        static {
            // The map is filled here rather than in the constructor because an enum constructor
            // cannot touch a non-constant static field, and the constants are built before the map
            // exists. Two constants with the same option would leave only the later one reachable.
            for (StarrocksComponent aRatio : StarrocksComponent.values()) {
                mStarrocksRatiosMap.put(aRatio.mOption, aRatio);
            }
        }

        public String getOption() {
            return mOption;
        }

        StarrocksComponent(String theOption) {
            mOption = theOption;
        }

        /**
         * Exact, case-sensitive lookup: "memtable" yields MEMTABLE, while "MEMTABLE" or an unknown
         * key yields null.
         */
        public static StarrocksComponent getInstance(String theOption) {
            return mStarrocksRatiosMap.get(theOption);
        }
    }

    enum HeapComponent {
        DICT_VALUE_CACHE("dict_value"),
        DICT_INDEX_CACHE("dict_index");

        private final String mOption;

        private final static Map<String, HeapComponent> mStarrocksRatiosMap = new HashMap<>();

        static {
            for (HeapComponent aRatio : HeapComponent.values()) {
                mStarrocksRatiosMap.put(aRatio.mOption, aRatio);
            }
        }

        public String getOption() {
            return mOption;
        }

        HeapComponent(String theOption) {
            mOption = theOption;
        }

        /**
         * Same lookup rule as the other enums; these options differ from every option of the
         * sibling enums, so a key resolves in at most one of them.
         */
        public static HeapComponent getInstance(String theOption) {
            return mStarrocksRatiosMap.get(theOption);
        }
    }

    enum NativeComponent {
        QUERY_MEM_BLOCKS("query"),
        STARROCKS_SIZE("starrocks");

        private final String mOption;

        private final static Map<String, NativeComponent> mStarrocksRatiosMap = new HashMap<>();

        static {
            for (NativeComponent aRatio : NativeComponent.values()) {
                mStarrocksRatiosMap.put(aRatio.mOption, aRatio);
            }
        }

        public String getOption() {
            return mOption;
        }

        NativeComponent(String theOption) {
            mOption = theOption;
        }

        public static NativeComponent getInstance(String theOption) {
            return mStarrocksRatiosMap.get(theOption);
        }
    }

}
