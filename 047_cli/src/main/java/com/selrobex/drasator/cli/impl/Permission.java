/*
 * Prints a sorted text table of permissions to standard output for the admin commands built on
 * this class. Permissions arrive grouped by source. Within one source, permissions on the same
 * resource type and joined resource name are merged into one action set. Across sources, a
 * resource with an identical action set becomes a single line that collects each source that
 * produced it, so different action sets for one resource give separate lines. Lines are ordered by
 * resource type, then resource name, then action string, and are printed with or without a Source
 * column.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.SecurityResourceType;
import com.selrobex.drasator.security.SecurityResourceTypes;
import com.google.common.base.Joiner;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>A base class for listing permissions</p>
 */
public abstract class Permission extends SecureDrasatorAdminCommand<Void> {

	/**
	 * Header sets for the table. The source variant adds a fourth column, and each row array is
	 * sized from whichever set is chosen.
	 */
	private static final String[] COLS_SOURCE = {"Resource Type", "Resource Name", "Permissions", "Source"};
	private static final String[] COLS_NO_SOURCE = {"Resource Type", "Resource Name", "Permissions"};
	/**
	 * ACTION_ORDER and ACTION_LETTERS are parallel arrays: the letter at index i stands for the
	 * action at index i, so both must keep the same length and order. For example, index 5 pairs
	 * REVOKE with "K".
	 */
	private static final ActionType[] ACTION_ORDER =
		{ActionType.CREATE, ActionType.DELETE, ActionType.READ, ActionType.WRITE, ActionType.GRANT, ActionType.REVOKE, ActionType.EXECUTE};
	private static final String[] ACTION_LETTERS =
		{"C", "D", "R", "W", "G", "K", "X"};

	protected Permission(final PasswordReader theReader) {
		super(theReader);
	}

	/**
	 * Builds one OutputLine per distinct resource and action-set pair across all sources. Each
	 * source is first reduced to a map from Resource to its actions, and then each entry is merged
	 * into the shared map keyed by OutputLineKey. The returned lines are unordered.
	 */
	private Collection<OutputLine> createOutputLines(final Map<String, Collection<com.selrobex.drasator.security.Permission>> theStringsBySource) {
		Map<OutputLineKey, OutputLine> aMap = new HashMap<>();

		for (String aSource : theStringsBySource.keySet()) {
			Map<Resource, Set<ActionType>> aActionTypesByResource = new HashMap<>();

			for (com.selrobex.drasator.security.Permission aPermission : theStringsBySource.get(aSource)) {
				// Resource names are joined with backslashes, so names "db" and "t1" become
				// "db\t1". Two permissions with the same type and joined name therefore share one
				// Resource key and one action set.
				Resource aResource = new Resource(aPermission.getResourceType(), Joiner.on('\\').join(aPermission.getResourceNames()));
				ActionType aAction = aPermission.getActionType();
				// A permission without an action type adds nothing, so a resource that has only
				// such permissions gets no line.
				if (aAction == null) {
					continue;
				}

				Set<ActionType> aActions = aActionTypesByResource.get(aResource);
				if (aActions == null) {
					aActions = new HashSet<>();
					aActionTypesByResource.put(aResource, aActions);
				}

				aActions.add(aAction);
			}

			// The key compares action sets by content. If source "[r1]" gives READ on "db" and
			// source "u" also gives READ on "db", both fall on one line. If "u" had READ and WRITE
			// instead, there would be two lines.
			for (Resource aResource : aActionTypesByResource.keySet()) {
				OutputLineKey key = new OutputLineKey(aResource, aActionTypesByResource.get(aResource));
				OutputLine line = aMap.get(key);
				if (line == null) {
					line = new OutputLine(key.getResource(), key.getActions());
					aMap.put(key, line);
				}

				// Sources are added in HashMap iteration order; createSourcesString sorts them
				// before printing.
				line.getSources().add(aSource);
			}
		}

		return aMap.values();
	}

	/**
	 * Renders an action set as a fixed-width letter string in ACTION_ORDER, with "-" for each
	 * missing action. Actions not listed in ACTION_ORDER, other than ALL, print nothing. The
	 * result is also the sort key used by ActionSetComparator.
	 */
	private static String createActionString(final Set<ActionType> theActions) {
		StringBuilder aString = new StringBuilder();
		// ALL outweighs the other entries and prints every letter, "CDRWGKX".
		if (theActions.contains(ActionType.ALL)) {
			for (String aLetter : ACTION_LETTERS) {
				aString.append(aLetter);
			}
		}
		else {
			// For example, {READ, WRITE} gives "--RW---" and {CREATE, EXECUTE} gives "C-----X".
			for (int i = 0; i < ACTION_ORDER.length; i++) {
				if (theActions.contains(ACTION_ORDER[i])) {
					aString.append(ACTION_LETTERS[i]);
				}
				else {
					aString.append("-");
				}
			}
		}

		return aString.toString();
	}

	/**
	 * Sorts the sources so bracketed names come first, then joins them with commas and no spaces.
	 * For example, ["u", "[admin]"] becomes "[admin],u", and an empty collection gives "".
	 */
	private String createSourcesString(final Collection<String> theSources) {
		List<String> aSources = new LinkedList<String>(theSources);
		Collections.sort(aSources, SourceComparator.INSTANCE);

		StringBuilder aResult = new StringBuilder();
		boolean aFirst = true;

		for (String aSource : aSources) {
			if (aFirst) {
				aFirst = false;
			}
			else {
				aResult.append(",");
			}

			aResult.append(aSource);
		}

		return aResult.toString();
	}

	/**
	 * Wraps the collection as a single source keyed "" and hides the Source column, so resources
	 * are merged exactly as in the by-source form but no source is printed.
	 */
	protected void outputPermissionStrings(final Collection<com.selrobex.drasator.security.Permission> thePermissionStrings) {
		Map<String, Collection<com.selrobex.drasator.security.Permission>> aMap = new HashMap<>();
		aMap.put("", thePermissionStrings);
		outputPermissionStrings(aMap, false);
	}

	/**
	 * Builds the merged lines, sorts them with OutputLineComparator, converts each line to a row
	 * and prints the table once at the end.
	 */
	protected void outputPermissionStrings(final Map<String, Collection<com.selrobex.drasator.security.Permission>> theStringsBySource, final boolean theShowSource) {
		Collection<OutputLine> aOutputLines = createOutputLines(theStringsBySource);
		String[] aCols = theShowSource ? COLS_SOURCE : COLS_NO_SOURCE;

		TextTabularOutput aOutput = new TextTabularOutput(System.out, aCols);

		List<OutputLine> aOrderedOutputLines = new LinkedList<OutputLine>(aOutputLines);
		Collections.sort(aOrderedOutputLines, new OutputLineComparator());

		for (OutputLine aOutputLine : aOrderedOutputLines) {
			Object[] aData = new Object[aCols.length];
			// The Resource Type column shows id(), while ResourceComparator sorts by toString().
			aData[0] = aOutputLine.getResource().getResourceType().id();
			aData[1] = aOutputLine.getResource().getResourceName();
			aData[2] = createActionString(aOutputLine.getActions());
			// The fourth slot is filled only when the Source column exists, which keeps the row
			// length equal to aCols.length.
			if (theShowSource) {
				aData[3] = createSourcesString(aOutputLine.getSources());
			}
			aOutput.addRow(aData);
		}

		aOutput.output();
	}

	/**
	 * Map key pairing a resource with its action set. equals and hashCode cover both fields and
	 * allow nulls, and the set is compared by content, so element order does not matter.
	 */
	private static class OutputLineKey {

		private final Resource mResource;
		private final Set<ActionType> mActions;

		public OutputLineKey(final Resource theResource, final Set<ActionType> theActions) {
			mResource = theResource;
			mActions = theActions;
	    }

		public Resource getResource() {
			return mResource;
		}

		public Set<ActionType> getActions() {
			return mActions;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
        public int hashCode() {
	        final int prime = 31;
	        int result = 1;
	        result = prime * result + ((mActions == null) ? 0 : mActions.hashCode());
	        result = prime * result + ((mResource == null) ? 0 : mResource.hashCode());
	        return result;
        }

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
        public boolean equals(Object obj) {
	        if (this == obj) {
		        return true;
	        }
	        if (obj == null) {
		        return false;
	        }
	        if (!(obj instanceof OutputLineKey)) {
		        return false;
	        }
	        OutputLineKey other = (OutputLineKey) obj;
	        if (mActions == null) {
		        if (other.mActions != null) {
			        return false;
		        }
	        }
	        else if (!mActions.equals(other.mActions)) {
		        return false;
	        }
	        if (mResource == null) {
		        if (other.mResource != null) {
			        return false;
		        }
	        }
	        else if (!mResource.equals(other.mResource)) {
		        return false;
	        }
	        return true;
        }
	}

	/**
	 * One table row. It holds the shared resource and action set, and a mutable list of sources
	 * that grows as more sources produce the same key.
	 */
	private static class OutputLine {

		private Resource mResource;
		private Set<ActionType> mActions;
		private List<String> mSources;

		public OutputLine(final Resource theResource, final Set<ActionType> theActions) {
			mResource = theResource;
			mActions = theActions;
			mSources = new LinkedList<String>();
	    }

		public Resource getResource() {
			return mResource;
		}

		public Set<ActionType> getActions() {
			return mActions;
		}

		public List<String> getSources() {
			return mSources;
		}
	}

	/**
	 * Value type for a resource type and joined name. Its equals and hashCode make same-named
	 * resources of the same type collapse together in the maps above.
	 */
	private static class Resource {

		private final SecurityResourceType mResourceType;
		private final String mResourceName;

		public Resource(final SecurityResourceType theResourceType, final String theResourceName) {
			mResourceType = theResourceType;
			mResourceName = theResourceName;
	    }

		public SecurityResourceType getResourceType() {
			return mResourceType;
		}

		public String getResourceName() {
			return mResourceName;
		}

		/**
		 * Parses a colon-separated string, taking part 2 as the resource type and parts 3 and
		 * later as the name. For example, "a:b:db:x:y" gives type "db" and name "x:y". A string
		 * whose only other part is "*", such as "a:*", gives type "*" and name "*". It returns
		 * null when there are too few parts or when no type matches.
		 */
		public static Resource fromPermissionString(final String thePermissionString) {
			String[] aParts = thePermissionString.split(":");
			String aResourceTypeName = null;
			String aResourceName = "*";

			if (aParts.length > 2) {
				aResourceTypeName = aParts[2];
			}
			else if ((aParts.length > 1) && aParts[1].equals("*")) {
				aResourceTypeName = "*";
			}
			else {
				return null;
			}

			// Rejoins the remaining parts with ":" so that colons inside a resource name survive
			// the split.
			if (aParts.length > 3) {
				aResourceName = Joiner.on(":").join(Arrays.copyOfRange(aParts, 3, aParts.length));
			}

			// The registered types are checked first. If none matches, the name is compared
			// against each CoreResourceType's toString().
			SecurityResourceType theResourceType = SecurityResourceTypes.get(aResourceTypeName);
			if (theResourceType == null) {
				// fall back to matching the name against the core resource types
				for (CoreResourceType aResourceType : CoreResourceType.values()) {
					if (aResourceTypeName.equals(aResourceType.toString())) {
						theResourceType = aResourceType;
						break;
					}
				}
			}

			return theResourceType != null ? new Resource(theResourceType, aResourceName) : null;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
        public int hashCode() {
	        final int prime = 31;
	        int result = 1;
	        result = prime * result + ((mResourceName == null) ? 0 : mResourceName.hashCode());
	        result = prime * result + ((mResourceType == null) ? 0 : mResourceType.hashCode());
	        return result;
        }

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
        public boolean equals(Object obj) {
	        if (this == obj) {
		        return true;
	        }
	        if (obj == null) {
		        return false;
	        }
	        if (!(obj instanceof Resource)) {
		        return false;
	        }
	        Resource other = (Resource) obj;
	        if (mResourceName == null) {
		        if (other.mResourceName != null) {
			        return false;
		        }
	        }
	        else if (!mResourceName.equals(other.mResourceName)) {
		        return false;
	        }
	        if (mResourceType == null) {
		        if (other.mResourceType != null) {
			        return false;
		        }
	        }
	        else if (!mResourceType.equals(other.mResourceType)) {
		        return false;
	        }
	        return true;
        }
	}

	/**
	 * Pairs a raw permission string with the source it came from.
	 */
	static class PermissionString {

		private String permissionString;
		private String source;

		public PermissionString(final String permissionString, final String source) {
			super();
			this.permissionString = permissionString;
			this.source = source;
		}

		public String getPermissionString() {
			return permissionString;
		}

		public String getSource() {
			return source;
		}
	}

	/**
	 * Orders action sets by their rendered letter strings. Because "-" sorts before letters, a set
	 * lacking CREATE ("-...") comes before one holding it ("C...").
	 */
	private static class ActionSetComparator implements Comparator<Set<ActionType>> {

		public int compare(final Set<ActionType> o1, final Set<ActionType> o2) {
			String s1 = createActionString(o1);
			String s2 = createActionString(o2);

			return s1.compareTo(s2);
        }
	}

	/**
	 * Orders by the resource type's toString(), then by resource name, using natural String order
	 * for both.
	 */
	private static class ResourceComparator implements Comparator<Resource> {

		public int compare(final Resource o1, final Resource o2) {
			int aResourceTypeComp = o1.getResourceType().toString().compareTo(o2.getResourceType().toString());
			if (aResourceTypeComp != 0) {
				return aResourceTypeComp;
			}
			else {
				return o1.getResourceName().compareTo(o2.getResourceName());
			}
		}
	}

	/**
	 * Orders lines by resource first and breaks ties by action string. The two comparators are
	 * stateless, so static instances are shared.
	 */
	private static class OutputLineComparator implements Comparator<OutputLine> {

		private static ResourceComparator resourceComparator = new ResourceComparator();
		private static ActionSetComparator actionSetComparator = new ActionSetComparator();

		public int compare(final OutputLine o1, final OutputLine o2) {
			Resource r1 = o1.getResource();
			Resource r2 = o2.getResource();

			int aResourceComparison = resourceComparator.compare(r1, r2);
			if (aResourceComparison != 0) {
				return aResourceComparison;
			}
			else {
				return actionSetComparator.compare(o1.getActions(), o2.getActions());
			}
		}
	}

	/**
	 * Puts sources that start with "[" before all others, and uses natural order within each
	 * group. For example, "[b]" < "[c]" < "a".
	 */
	private static class SourceComparator implements Comparator<String> {

		private static SourceComparator INSTANCE = new SourceComparator();

		public int compare(final String s1, final String s2) {
			if (s1.startsWith("[")) {
				if (s2.startsWith("[")) {
					return s1.compareTo(s2);
				}
				else {
					return -1;
				}
			}
			else {
				if (s2.startsWith("[")) {
					return 1;
				}
				else {
					return s1.compareTo(s2);
				}
			}
		}
	}
}
