/*
 * Gives out integer ids for memory block chains, each id being an index into resources. Released
 * ids are pushed on a stack and handed out again, last released first, before the factory is asked
 * for a new chain. Released chains stay in the list, and this class does not clear them.
 */
package com.selrobex.memory.memoryblock;

import com.selrobex.memory.util.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final public class MemoryBlockChainManager {

    private static final int DEFAULT_RELEASED_SIZE = 1;

    private int lastReleasedIndex = Utilities.DUMMY_INDEX;

    private int[] releasedIds = new int[DEFAULT_RELEASED_SIZE];

    private final List<MemoryBlockChain> resources = new ArrayList<>();

    public int createMemoryBlockChain(MemoryBlockChainFactory factory) {
        if (lastReleasedIndex>=0){
            int id = releasedIds[lastReleasedIndex];
            lastReleasedIndex--;
            return id;
        }
        resources.add(factory.createMemoryBlockChain());
        return resources.size()-1;
    }

    public int chainSize() {
        return resources.size();
    }

    public MemoryBlockChain releaseMemoryBlockChain(int id) {
        // When the incremented index reaches the array length, ensureReleased doubles the array
        // before the id is stored; for example, length 1 and index 1 give length 2.
        lastReleasedIndex++;
        ensureReleased();
        releasedIds[lastReleasedIndex] = id;
        return resources.get(id);
    }

    public MemoryBlockChain get(int id) {
        return resources.get(id);
    }

    private void ensureReleased(){
        if (releasedIds.length-1 < lastReleasedIndex){
            releasedIds = Arrays.copyOf(releasedIds, releasedIds.length * 2);
        }
    }
}
