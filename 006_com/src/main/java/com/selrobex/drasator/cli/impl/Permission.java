/*
 * Turns raw permission strings into a printed table with one row per resource and action set. Each
 * string is split on colons: the second field names the action, and the third and later fields
 * name the resource type and resource name. Strings are first grouped per source into an action
 * set for each resource. Rows whose resource and action set are equal across sources are then
 * merged, so one row lists every source that grants it. Rows are sorted by resource type, resource
 * name and action string, and the chosen tabular format writes them to standard output.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.common.dataexporter.AbstractTabularOutput;
import com.selrobex.common.dataexporter.TabularOutputFactory;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.GenericSecurityResourceTypeRegistry;
import com.selrobex.drasator.security.SecurityResourceType;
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
 * <p>
 * Base class for commands that print permission strings as a table.
 * </p>
 *
 */
public abstract class Permission extends SecureDrasatorAdminCommand<Void> {

	private static final String[]			COLS_SOURCE			= new String[] { "Resource Type", "Resource Name",
																		"Permissions", "Source" };

	private static final String[]			COLS_NO_SOURCE		= new String[] { "Resource Type", "Resource Name",
																		"Permissions" };

	/**
	 * Parallel to ACTION_LETTERS: the letter at index i stands for the action at index i, and that
	 * index is also its position in the action string, so both arrays must keep the same length
	 * and order.
	 */
	private static final ActionType[]	ACTION_ORDER		= new ActionType[] {
																	ActionType.CREATE,
																	ActionType.DELETE,
																	ActionType.READ,
																	ActionType.WRITE,
																	ActionType.GRANT,
																	ActionType.REVOKE,
																	ActionType.EXECUTE		};

	private static final String[]		ACTION_LETTERS		= new String[] {
																	"C",
																	"D",
																	"R",
																	"W",
																	"G",
																	"K",
																	"X"						};

	protected Permission(final PasswordReader theReader) {
		super(theReader);
	}

	/**
	 * Reads the action from the second colon-separated field, maps "*" to the string of
	 * ActionType.ALL, and matches the result exactly against each ActionType's toString. Returns
	 * null when there is no second field or no action matches, and createOutputLines then skips
	 * the string.
	 */
	private ActionType actionFromPermissionString(final String aString) {
		String[] aParts = aString.split(":");
		if (aParts.length <= 1)
			return null;
		String theActionString = aParts[1].equals("*") ? ActionType.ALL.toString() : aParts[1];
		for (ActionType aActionType : ActionType.values())
			if (aActionType.toString().equals(theActionString))
				return aActionType;
		return null;
	}

	/**
	 * Builds rows in two stages for each source. First it collects an action set per resource from
	 * that source's strings. Then it looks up each (resource, action set) key in the shared map,
	 * so equal rows from different sources collapse into one. For example, if sources A and B both
	 * yield read and write on the same resource, one row lists A and B; if B yields only read, two
	 * rows result.
	 */
	private Collection<OutputLine> createOutputLines(Map<String, Collection<String>> theStringsBySource) {
		final Map<OutputLineKey, OutputLine> aMap = new HashMap<OutputLineKey, OutputLine>();
		for (String aSource : theStringsBySource.keySet()) {
			Map<Resource, Set<ActionType>> aActionTypesByResource = new HashMap<Resource, Set<ActionType>>();
			for (String aPermissionString : theStringsBySource.get(aSource)) {
				Resource aResource = Resource.fromPermissionString(aPermissionString);
				// Strings without a usable resource or action are dropped without error rather
				// than failing the whole listing.
				if (aResource == null)
					continue;
				ActionType aAction = actionFromPermissionString(aPermissionString);
				if (aAction == null)
					continue;
				Set<ActionType> aActions = aActionTypesByResource.get(aResource);
				if (aActions == null) {
					aActions = new HashSet<ActionType>();
					aActionTypesByResource.put(aResource, aActions);
				}
				aActions.add(aAction);
			}
			for (Resource aResource : aActionTypesByResource.keySet()) {
				// The key compares action sets by content, so sets built separately for each
				// source still match. The set is fully filled by this point, which keeps the key's
				// hash stable inside the map.
				OutputLineKey key = new OutputLineKey(aResource, aActionTypesByResource.get(aResource));
				OutputLine line = aMap.get(key);
				if (line == null) {
					line = new OutputLine(key.getResource(), key.getActions());
					aMap.put(key, line);
				}
				line.getSources().add(aSource);
			}
		}
		return aMap.values();
	}

	/**
	 * With ALL present, every letter is printed; otherwise each of the seven positions shows its
	 * letter or a dash. For example, {READ, WRITE} gives "--RW---".
	 */
	private static String createActionString(Set<ActionType> theActions) {
		StringBuffer aString = new StringBuffer();
		if (theActions.contains(ActionType.ALL)) {
			for (String aLetter : ACTION_LETTERS)
				aString.append(aLetter);
		} else
			for (int i = 0; i < ACTION_ORDER.length; i++) {
				if (theActions.contains(ACTION_ORDER[i]))
					aString.append(ACTION_LETTERS[i]);
				else
					aString.append("-");
			}
		return aString.toString();
	}

	/**
	 * Sorts a copy, so the row's own list keeps its insertion order. Sources starting with "["
	 * come first, and all sources are joined with bare commas.
	 */
	private String createSourcesString(Collection<String> theSources) {
		List<String> aSources = new LinkedList<String>(theSources);
		Collections.sort(aSources, SourceComparator.INSTANCE);
		StringBuffer aResult = new StringBuffer();
		boolean aFirst = true;
		for (String aSource : aSources) {
			if (aFirst)
				aFirst = false;
			else
				aResult.append(",");
			aResult.append(aSource);
		}
		return aResult.toString();
	}

	/**
	 * Form without sources: all strings go under one empty source key and the source column is
	 * turned off, so that key never appears in the output.
	 */
	protected void outputPermissionStrings(Collection<String> thePermissionStrings, final String theFormat) {
		Map<String, Collection<String>> aMap = new HashMap<String, Collection<String>>();
		aMap.put("", thePermissionStrings);
		outputPermissionStrings(aMap, theFormat, false);
	}

	protected void outputPermissionStrings(Map<String, Collection<String>> theStringsBySource, final String theFormat, boolean theShowSource) {
		Collection<OutputLine> aOutputLines = createOutputLines(theStringsBySource);
		final String[] aCols = theShowSource
				? COLS_SOURCE
				: COLS_NO_SOURCE;
		final AbstractTabularOutput aOutput = TabularOutputFactory.createTabularOutput(theFormat, System.out, aCols);
		List<OutputLine> aOrderedOutputLines = new LinkedList<OutputLine>(aOutputLines);
		Collections.sort(aOrderedOutputLines, new OutputLineComparator());
		for (OutputLine aOutputLine : aOrderedOutputLines) {
			// The row array matches the chosen column count, so the fourth cell exists only when
			// the source column was requested.
			Object[] aData = new Object[aCols.length];
			aData[0] = aOutputLine.getResource().getResourceType().id();
			aData[1] = aOutputLine.getResource().getResourceName();
			aData[2] = createActionString(aOutputLine.getActions());
			if (theShowSource)
				aData[3] = createSourcesString(aOutputLine.getSources());
			aOutput.addRow(aData);
		}
		aOutput.output();
	}

	/**
	 * Map key for merging rows. Equality and hash cover both the resource and the action set, so
	 * the set must not change after the key is stored.
	 */
	private static class OutputLineKey {

		private Resource					mResource;

		private Set<ActionType>	mActions;

		public OutputLineKey(Resource theResource, Set<ActionType> theActions) {
			mResource = theResource;
			mActions = theActions;
		}

		public Resource getResource() {
			return mResource;
		}

		public Set<ActionType> getActions() {
			return mActions;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((mActions == null) ? 0 : mActions.hashCode());
			result = prime * result + ((mResource == null) ? 0 : mResource.hashCode());
			return result;
		}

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
			} else if (!mActions.equals(other.mActions)) {
				return false;
			}
			if (mResource == null) {
				if (other.mResource != null) {
					return false;
				}
			} else if (!mResource.equals(other.mResource)) {
				return false;
			}
			return true;
		}

	}

	/**
	 * One table row. The action set is the one held by its key, and each contributing source is
	 * appended once, in the order createOutputLines meets it.
	 */
	private static class OutputLine {

		private Resource					mResource;

		private Set<ActionType>	mActions;

		private List<String>			mSources;

		public OutputLine(Resource theResource, Set<ActionType> theActions) {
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

	private static class Resource {

		private SecurityResourceType	mResourceType;

		private String								mResourceName;

		public Resource(SecurityResourceType theResourceType, String theResourceName) {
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
		 * Takes the type from the third field and joins any later fields back with colons as the
		 * name, so "x:read:t:a:b" gives type t and name a:b. A missing name defaults to "*", as in
		 * "x:read:t". When there is no third field, the second field must be "*" and the type
		 * becomes "*"; "x:read" returns null. The type is looked up in the generic registry first,
		 * then among CoreResourceType values by toString, and the result is null when neither
		 * knows it.
		 */
		public static Resource fromPermissionString(String thePermissionString) {
			String[] aParts = thePermissionString.split(":");
			String aResourceTypeName = null;
			String aResourceName = "*";
			if (aParts.length > 2) {
				aResourceTypeName = aParts[2];
			} else if (aParts.length > 1 && aParts[1].equals("*")) {
				aResourceTypeName = "*";
			} else
				return null;
			if (aParts.length > 3)
				aResourceName = Joiner.on(":").join(Arrays.copyOfRange(aParts, 3, aParts.length));
			SecurityResourceType theResourceType = GenericSecurityResourceTypeRegistry.get(aResourceTypeName);
			if (theResourceType == null) {
				for (CoreResourceType aResourceType : CoreResourceType.values()) {
					if (aResourceTypeName.equals(aResourceType.toString())) {
						theResourceType = aResourceType;
						break;
					}
				}
			}
			return theResourceType != null
					? new Resource(theResourceType, aResourceName)
					: null;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((mResourceName == null) ? 0 : mResourceName.hashCode());
			result = prime * result + ((mResourceType == null) ? 0 : mResourceType.hashCode());
			return result;
		}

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
			} else if (!mResourceName.equals(other.mResourceName)) {
				return false;
			}
			if (mResourceType == null) {
				if (other.mResourceType != null) {
					return false;
				}
			} else if (!mResourceType.equals(other.mResourceType)) {
				return false;
			}
			return true;
		}

	}

	static class PermissionString {

		private String	permissionString;

		private String	source;

		public PermissionString(String permissionString, String source) {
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
	 * Orders action sets by their printed letter strings. A dash sorts before uppercase letters,
	 * so sets compare the way their displayed columns read.
	 */
	private static class ActionSetComparator implements Comparator<Set<ActionType>> {

		@Override
		public int compare(Set<ActionType> o1, Set<ActionType> o2) {
			String s1 = createActionString(o1);
			String s2 = createActionString(o2);
			return s1.compareTo(s2);
		}

	}

	/**
	 * Compares resource types by toString before names, so rows group alphabetically by type.
	 */
	private static class ResourceComparator implements Comparator<Resource> {

		@Override
		public int compare(Resource o1, Resource o2) {
			int aResourceTypeComp = o1.getResourceType().toString().compareTo(o2.getResourceType().toString());
			if (aResourceTypeComp != 0) {
				return aResourceTypeComp;
			}
			return o1.getResourceName().compareTo(o2.getResourceName());
		}

	}

	/**
	 * Rows with the same resource arise when sources grant it different action sets; those rows
	 * are ordered by their action strings.
	 */
	private static class OutputLineComparator implements Comparator<OutputLine> {

		private static ResourceComparator		resourceComparator		= new ResourceComparator();

		private static ActionSetComparator	actionSetComparator	= new ActionSetComparator();

		@Override
		public int compare(OutputLine o1, OutputLine o2) {
			Resource r1 = o1.getResource();
			Resource r2 = o2.getResource();
			int aResourceComparison = resourceComparator.compare(r1, r2);
			if (aResourceComparison != 0)
				return aResourceComparison;
			return actionSetComparator.compare(o1.getActions(), o2.getActions());
		}

	}

	/**
	 * Source names beginning with "[" sort ahead of all others, and within each group plain string
	 * order applies.
	 */
	private static class SourceComparator implements Comparator<String> {

		private static SourceComparator INSTANCE = new SourceComparator();

		@Override
		public int compare(String s1, String s2) {
			if (s1.startsWith("[")) {
				if (s2.startsWith("["))
					return s1.compareTo(s2);
				else
					return -1;
			} else {
				if (s2.startsWith("["))
					return 1;
				else
					return s1.compareTo(s2);
			}
		}

	}

}
