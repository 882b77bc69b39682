package com.selrobex.drasator.analytics.similarity.index;

import com.carrotsearch.hppc.LongHashSet;
import com.selrobex.drasator.analytics.AnalyticsException;
import com.selrobex.drasator.analytics.Dataset;
import com.selrobex.drasator.analytics.models.ModelUtils;
import com.selrobex.drasator.analytics.similarity.SparseVectorDataset;
import com.selrobex.drasator.analytics.similarity.SparseVectorInstance;
import com.selrobex.drasator.analytics.similarity.VectorUtils;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.esotericsoftware.kryo.DefaultSerializer;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Kryo uses the nested serializer, which writes only the leader map. The followers stay in the
 * dictionary.
 */
@DefaultSerializer(ClusterPruningIndex.ClusterPruningIndexSerializer.class)
public class ClusterPruningIndex {

    /**
     * Maps each leader to the dictionary id of a literal that holds the serialized list of its
     * followers.
     */
    private final Map<SparseVectorInstance, Long> mLeaderMap;

    public ClusterPruningIndex(final Map<SparseVectorInstance, Long> theLeaderMap) {
        mLeaderMap = theLeaderMap;
    }

    public List<IndexResult> mostSimilar(final MappingDictionary theDictionary, final SparseVectorInstance theInstance) {
        return mostSimilar(theDictionary, theInstance, 1);
    }

    public List<IndexResult> mostSimilar(final MappingDictionary theDictionary, final SparseVectorInstance theInstance, final int theK) {
        return mostSimilar(theDictionary, theInstance, theK, 1);
    }

    /**
     * Returns a list with the top N most similar instances to the input one in the cluster pruning index, considering
     * a certain amount of nearest neighbors.
     *
     * @param theDictionary   the dictionary with which to resolve the nearest neighbours
     * @param theInstance     the instance from which to compute the similarity
     * @param theK            number of items to fetch in total
     * @param theNumClusters  number of clusters to consider when searching for the leaders of the cluster
     * @return                the list with the k most similar instances
     */
    public List<IndexResult> mostSimilar(final MappingDictionary theDictionary, final SparseVectorInstance theInstance, final int theK, final int theNumClusters) {
        Preconditions.checkArgument(theK > 0, "Invalid maximum number of items %s", theK);
        Preconditions.checkArgument(theNumClusters > 0, "Invalid number of clusters %s", theNumClusters);

        List<IndexResult> aTopN = new ArrayList<>();

        // for each top cluster
        for (IndexResult aLeader : VectorUtils.mostSimilar(theInstance, mLeaderMap.keySet(), theNumClusters)) {
            // fetch the serialized dataset
            Literal aLiteral = (Literal) theDictionary.getValue(mLeaderMap.get(aLeader.getInstance()) );
            // deserialize it into a collection of instances
            Collection<SparseVectorInstance> aCluster = ModelUtils.deserialize(aLiteral.label(), Collection.class);
            // compute the actual similarity and collect the k most similar followers
            List<IndexResult> aFollowers = VectorUtils.mostSimilar(theInstance, aCluster, theK);
            aTopN.addAll(aFollowers);
        }

        // Ordering is by similarity only (see IndexResult.compareTo). greatestOf returns at most
        // theK results, from highest to lowest.
        return Ordering.natural().greatestOf(aTopN, theK);
    }

    public int numberOfClusters() {
        return mLeaderMap.size();
    }

    /**
     * Build a cluster pruning index. A set of random leader instances is picked from the input dataset. Every instance
     * in the original dataset is then assigned to the closest leader.
     *
     * @param theInstances     input dataset to index
     * @param theMinClusterSize the minimum number of instances to consider while selecting a leader
     * @param theDictionary    the dictionary in which to store a serialized list of the followers of each leader
     * @return the cluster pruning index
     * @throws IllegalArgumentException if the minimum cluster size is smaller then 1
     * @throws AnalyticsException if the building of the index is not possible
     *
     */
    public static ClusterPruningIndex build(final Dataset<SparseVectorInstance> theInstances,
                                            final int theMinClusterSize,
                                            final MappingDictionary theDictionary) {

        Preconditions.checkArgument(theMinClusterSize > 0, "Invalid minimum number of items per cluster %s", theMinClusterSize);

        long aNumInstances = theInstances.size();

        // An empty dataset gives an index with no leaders. No leaders are picked and nothing is
        // written to the dictionary.
        if (aNumInstances == 0) {
            return new ClusterPruningIndex(Collections.emptyMap());
        }

        // min(sqrt(n), floor((n + m) / m)), which is min(sqrt(n), n/m + 1). For n=10000 and m=50
        // this is min(100, 201) = 100. For n=100 and m=50 it is min(10, 3) = 3. For n >= 1 the
        // result is at least 1, and it never exceeds n, which pickNRandomElements relies on.
        int aNumClusters = (int) Math.min(Math.sqrt(aNumInstances), Math.floorDiv(aNumInstances + theMinClusterSize, theMinClusterSize));

        // initial set of leaders
        List<SparseVectorInstance> aLeaders = pickNRandomElements(theInstances, aNumClusters);
        // This set makes the leader test at 132 a hash lookup. It depends on SparseVectorInstance
        // equality and hashCode.
        Set<SparseVectorInstance> aLeadersSet = new HashSet<>(aLeaders);

        // follower leader map
        Map<SparseVectorInstance, Dataset.DatasetBuilder<SparseVectorInstance>> aLeaderMap = new HashMap<>(aNumClusters);

        // one empty follower dataset per leader
        for (SparseVectorInstance aLeader : aLeaders) {
            // Every leader gets a builder up front, so the lookup at 135 finds one for any leader
            // returned. A leader with no other followers still ends up with a cluster that
            // contains itself.
            aLeaderMap.put(aLeader, new SparseVectorDataset.Builder());
        }

        // for each instance
        int aCount = 0;
        for (SparseVectorInstance aFollower : theInstances) {
            aCount ++;
            // every theMinClusterSize instances shuffle the leaders
            if (aCount % theMinClusterSize == 0) {
                // The shuffle only reorders the list passed to mostSimilar. The set and the map
                // keys are unaffected. With m=1 it happens before every instance.
                Collections.shuffle(aLeaders);
            }
            // if the instance is a leader assign it to itself otherwise, find the closest leader
            SparseVectorInstance aLeader = aLeadersSet.contains(aFollower) ? aFollower : VectorUtils.mostSimilar(aFollower, aLeaders);
            // add the follower to the builder
            if (aLeader != null) {
                aLeaderMap.get(aLeader).add(aFollower);
            }
        }

        Map<SparseVectorInstance, Long> aDynamicLeaderMap = Maps.newHashMapWithExpectedSize(aLeaders.size());

        // for each dataset and leader
        for (Map.Entry<SparseVectorInstance, Dataset.DatasetBuilder<SparseVectorInstance>> aEntry : aLeaderMap.entrySet()) {
            // store the cluster into the mapping dictionary
            try (Dataset<SparseVectorInstance> aDataset = aEntry.getValue().build()) {
                // add the cluster under a new id and associate it with the leader id
                List<SparseVectorInstance> aFollowers = Lists.newArrayList(aDataset.iterator());
                Literal aCluster = Values.literal(ModelUtils.serialize(aFollowers));
                long aClusterID = theDictionary.add(aCluster);
                aDynamicLeaderMap.put(aEntry.getKey(), aClusterID);
            } catch(Exception e) {
                // Clusters that were already added to the dictionary before the failure are not
                // removed here.
                throw new AnalyticsException("Problem while building cluster pruning index", e);
            }
        }
        return new ClusterPruningIndex(aDynamicLeaderMap);
    }

    /**
     * Pick a certain amount of random elements from a dataset
     *
     * @param theDataset  input dataset
     * @param theN        number of elements to pick
     * @return a list of randomly picked instances
     */
    private static List<SparseVectorInstance> pickNRandomElements(final Dataset<SparseVectorInstance> theDataset, int theN) {
        // Draws random positions in [0, size) until theN distinct ones are found. The stream ends
        // only if theN <= size, and build ensures this. A single pass then collects those
        // positions, so the leaders come back in dataset order.
        LongHashSet set = LongHashSet.from(ThreadLocalRandom.current().longs(0, theDataset.size()).distinct().limit(theN).toArray());
        List<SparseVectorInstance> aElements = new ArrayList<>();
        long aCount = 0;
        for (SparseVectorInstance aInstance : theDataset) {
            if (set.contains(aCount)) {
                aElements.add(aInstance);
            }
            aCount++;
        }
        return aElements;
    }

    public static class ClusterPruningIndexSerializer extends Serializer<ClusterPruningIndex> {

        @Override
        public void write(final Kryo theKryo, final Output theOutput, final ClusterPruningIndex object) {
            // The dictionary ids inside the map must still resolve in the dictionary used after
            // reading.
            theKryo.writeClassAndObject(theOutput, object.mLeaderMap);
        }

        @Override
        public ClusterPruningIndex read(final Kryo theKryo, final Input theInput, final Class<ClusterPruningIndex> theType) {
            Map<SparseVectorInstance, Long> aLeaderMap = (Map) theKryo.readClassAndObject(theInput);
            return new ClusterPruningIndex(aLeaderMap);
        }
    }
}
