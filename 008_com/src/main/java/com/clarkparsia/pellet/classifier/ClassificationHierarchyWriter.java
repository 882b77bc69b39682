package com.clarkparsia.pellet.classifier;

import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.hierarchy.HierarchyNode;
import com.clarkparsia.pellet.hierarchy.impl.IndentedHierarchyWriter;
import com.google.common.base.Joiner;

import java.util.Set;

/**
 * <p>
 * An implementation of a HierarchyWriter which is optimized for writing out the results of Pellet's classification (and realization) process and can optionally output individuals as well
 * </p>
 */
public class ClassificationHierarchyWriter extends IndentedHierarchyWriter<NamedClass> {

	/**
	 * The default instance of ClassificationHierarchyWriter which will automatically include individuals (if present in the Hierarchy during write)
	 */
	public static final ClassificationHierarchyWriter WITH_INSTANCES = new ClassificationHierarchyWriter(true);

	/**
	 * An instance of ClassificationHierarchyWriter which will filter out individuals during write, even if they are present in the Hierarchy to write
	 */
	public static final ClassificationHierarchyWriter WITHOUT_INSTANCES = new ClassificationHierarchyWriter(false);

	/**
	 * True if any individuals associated with a class should be included in the written out Hierarchy, or false if they should be filtered
	 */
	private final boolean writeInstances;

	/**
	 * Creates a writer which includes the individuals of each node only if the given flag is set
	 */
	protected ClassificationHierarchyWriter(final boolean theWriteInstancesFlag) {
		super();

		writeInstances = theWriteInstancesFlag;
	}

	/**
	 * @see IndentedHierarchyWriter#format(HierarchyNode)
	 */
	@Override
	protected String format(final HierarchyNode<NamedClass> theNode) {
		StringBuilder aBuilder = new StringBuilder();

		// The node's equivalent classes are joined with " = ", so a node holding A and B starts as
		// "A = B".
		Joiner.on(" = ").appendTo(aBuilder, theNode);

		// With instance writing off, node data is never read, so no instance list appears even
		// when the hierarchy holds one.
		final Set<Individual> aInst = writeInstances ? theNode.getData(Realizer.INSTANCES) : null;

		if (aInst != null && !aInst.isEmpty()) {
			// The count includes anonymous individuals, which are listed below only as a total.
			aBuilder.append(" - [" + aInst.size() + " instance(s): ");

			int anonCount = 0;

			boolean printed = false;
			for (Individual ind : aInst) {
				if (ind.isAnon()) {
					anonCount++;
				}
				else {
					if(printed) {
						aBuilder.append(", ");
					}
					else {
						printed = true;
					}

					aBuilder.append(ind);
				}
			}

			// Two named and one anonymous instance give "A - [3 instance(s): a, b, 1 Anonymous
			// Individual(s)]"; the comma appears only when a named individual came first.
			if(anonCount > 0) {
				if(printed) {
					aBuilder.append(", ");
				}

				aBuilder.append(anonCount + " Anonymous Individual(s)");
			}

			aBuilder.append("]");
		}

		return aBuilder.toString();
	}
}
