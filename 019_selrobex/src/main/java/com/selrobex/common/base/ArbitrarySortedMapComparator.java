/*
 * Orders sorted maps by their contents: an empty map sorts before any non-empty one, the same
 * instance or two empty maps compare equal, and non-empty maps are ranked by first key, then last
 * key, then size, then by walking both key sets in step.
 */
package com.selrobex.common.base;

import java.util.Comparator;
import java.util.SortedMap;

import static com.selrobex.common.base.Pair.pairBiFunction;
import static com.google.common.collect.Streams.zip;

public class ArbitrarySortedMapComparator<K extends Comparable<? super K>, V extends Comparable<? super V>> implements Comparator<SortedMap<K, V>> {

  @Override
  public int compare(SortedMap<K, V> o1, SortedMap<K, V> o2) {
    if (o1 == o2) {
      return 0;
    }
    else if (o1.isEmpty()) {
      return (o2.isEmpty()) ? 0 : -1;
    }
    else if (o2.isEmpty()) {
      return 1;
    }
    // both non empty
    K fk1 = o1.firstKey();
    K fk2 = o2.firstKey();
    int c = fk1.compareTo(fk2);
    if (c == 0) {
      // if they are the same, we continue
      K lk1 = o1.lastKey();
      K lk2 = o2.lastKey();
      c = lk1.compareTo(lk2);
      if (c == 0) {
        // still the same
        // now we'll compare the sizes, then the other keys, then if necessary, the values.
        int size1 = o1.size();
        int size2 = o2.size();
        c = Integer.compare(size1, size2);
        if (c == 0) {
          // Sizes are equal here, so zip pairs every key by position; the first pair whose keys
          // differ, or whose values at that key differ, decides, and all ties give 0. Example:
          // {1=a,3=b} vs {1=a,3=c} gives (1,1) tie, then (3,3) with b before c, so negative.
          return zip(o1.keySet().stream(), o2.keySet().stream(), Pair::create).
            map(pairBiFunction((o1k, o2k) -> {
              int keyComp = o1k.compareTo(o2k);
              return keyComp == 0 ? o1.get(o1k).compareTo(o2.get(o1k)) : keyComp;
            }))
            .filter(i -> i != 0)
            .findFirst().
              orElse(0);
        }
      }
    }
    return c;
  }
}
