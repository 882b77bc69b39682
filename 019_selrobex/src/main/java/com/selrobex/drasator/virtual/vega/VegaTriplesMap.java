/*
 * Pairs an R2RML triples map with the Calcite relational plan built from its logical table's SQL.
 * create parses, validates and converts that SQL, then simplifies the plan with a project-removal
 * rule and a filter-into-join rule. Parse and validation failures become an
 * IllegalArgumentException with a shortened message. validate pushes the plan onto the shared
 * RelBuilder and checks that every column named by the subject map, object maps and join children
 * resolves. When nothing fails, it also records whether the subject columns form a key.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.virtual.R2RMLUtils;
import com.selrobex.drasator.virtual.vega.calcite.NameSensitiveProjectRemoveRule;
import com.google.common.base.Preconditions;

import eu.raltefen.api.mapping.Join;
import eu.raltefen.api.mapping.LogicalTable;
import eu.raltefen.api.mapping.SQLTable;
import eu.raltefen.api.mapping.TermMap;
import eu.raltefen.api.mapping.TriplesMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.metadata.RelMdUtil;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.rules.FilterJoinRule;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.runtime.CalciteContextException;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.calcite.tools.Frameworks;
import org.apache.calcite.tools.Planner;
import org.apache.calcite.tools.RelConversionException;
import org.apache.calcite.tools.ValidationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *         <p>
 *         TriplesMap equivalent without SQL statement
 *         </p>
 */
public class VegaTriplesMap {

  private static final Logger LOGGER = LoggerFactory.getLogger(VegaTriplesMap.class);
  private final RelNode mRelNode;
  private final TriplesMap mTriplesMap;
  /**
   * Stays false until validate finds no errors and the uniqueness check succeeds, so callers must
   * run validate before relying on isSubjectKey.
   */
  private boolean mSubjectIsKey = false;

  private VegaTriplesMap(RelNode theRelNode, TriplesMap theTriplesMap) {
    Preconditions.checkNotNull(theRelNode);
    Preconditions.checkNotNull(theTriplesMap);
    mRelNode = theRelNode;
    mTriplesMap = theTriplesMap;
  }

  public RelNode getRelNode() {
    return mRelNode;
  }

  public TriplesMap getTriplesMap() {
    return mTriplesMap;
  }

	public boolean isSubjectKey() {
		return mSubjectIsKey;
	}

	/**
	 * Returns one message per failing term map or join condition, or an empty list when all
	 * resolve. The fieldRef calls in the helpers run while this plan is on the builder stack. The
	 * finally block pops it again, even if something other than IllegalArgumentException escapes.
	 */
	public List<String> validate(RelBuilderContext theRelBldCtx) {
		theRelBldCtx.mRelBuilder.push(mRelNode);
    List<String> errors = new ArrayList<>();
    try {
			final Object aResource = mTriplesMap.getResource(Object.class);
	    errors.add(validate(theRelBldCtx, aResource, mTriplesMap.getSubjectMap()));
	    mTriplesMap.getPredicateObjectMaps().forEach(pom -> {
	      pom.getObjectMaps().forEach(om -> errors.add(validate(theRelBldCtx, aResource, om)));
	      pom.getRefObjectMaps().forEach(rom -> rom.getJoinConditions().forEach(j -> errors.add(validate(theRelBldCtx, j))));
	    });
	    // The helpers return null on success, so nulls are dropped here. For example, a subject
	    // map and two object maps with one unknown column yield a one-element list.
	    List<String> aFinalErrors = errors.stream().filter(Objects::nonNull).collect(Collectors.toList());
	    if (aFinalErrors.isEmpty()) {
		    // Runs only on valid maps because it resolves the subject columns through fieldRef
		    // again, and the helpers treat IllegalArgumentException from fieldRef as an
		    // unresolvable name.
		    checkIfSubjectIsKey(theRelBldCtx);
	    }
	    return aFinalErrors;
		} finally {
			theRelBldCtx.mRelBuilder.build();
		}
	}

	private void checkIfSubjectIsKey(final RelBuilderContext theRelBldCtx) {
		List<RexInputRef> aSubjFields = R2RMLUtils.termMapFields(mTriplesMap.getSubjectMap())
		                                          .map(theRelBldCtx::fieldRef)
		                                          .collect(Collectors.toList());
		// Calcite metadata gives true only when these columns are provably unique over rows where
		// they are non-null. A subject map with no column references leaves an empty list here.
		mSubjectIsKey = RelMdUtil.areColumnsDefinitelyUniqueWhenNullsFiltered(RelMetadataQuery.instance(), mRelNode, aSubjFields);
	}

	/**
	 * COLUMN maps check the column and, if present, the language column. TEMPLATE maps check every
	 * column in the template. Any other term map type references no columns and passes. On failure
	 * the lookup message is followed by tab-indented resource and term map lines.
	 */
	private String validate(final RelBuilderContext theRelBldCtx, final Object theResource, final TermMap theTermMap) {
		try {
			switch(R2RMLUtils.termMapType(theTermMap)) {
				case COLUMN:
					theRelBldCtx.fieldRef(theTermMap.getColumn());
					String aLangCol = R2RMLUtils.getLangColumn(theTermMap);
					if (aLangCol != null) {
						theRelBldCtx.fieldRef(aLangCol);
					}
					break;
				case TEMPLATE:
					theTermMap.getTemplate().getColumnNames().forEach(theRelBldCtx::fieldRef);
					break;
			}
			return null;
		}
		catch(IllegalArgumentException ex) {
			StringBuilder message = new StringBuilder(ex.getMessage()).append("\n\t")
			                        .append("resource=").append(theResource.toString()).append("\n\t").append("term map=")
			                        .append(R2RMLUtils.termMapToString(theTermMap));
			return message.toString();
		}
	}

	/**
	 * Only the child column is checked, since in R2RML the child side of a join condition names a
	 * column of this map's own logical table.
	 */
	private String validate(RelBuilderContext theRelBldCtx, Join theJoin) {
		try {
			theRelBldCtx.fieldRef(theJoin.getChild());
			return null;
		}
		catch (IllegalArgumentException ex) {
			return ex.getMessage();
		}
	}

  public static VegaTriplesMap create(FrameworkConfig theConfig, TriplesMap theTriplesMap) {
    LogicalTable aLogicalTable = theTriplesMap.getLogicalTable();
    RelNode aViewQuery = parseViewQuery(theConfig, aLogicalTable);
    return new VegaTriplesMap(aViewQuery, theTriplesMap);
  }

  /**
   * A fresh planner is created per call, so parsing needs no shared state. The RelBuilderContext
   * here gets a null dialect and is used only to apply the two rewrite rules.
   */
  private static RelNode parseViewQuery(FrameworkConfig theConfig, LogicalTable theLogicalTable) {
    try {
      Planner aPlanner = Frameworks.getPlanner(theConfig);
      SqlNode aQuery = aPlanner.parse(theLogicalTable.getSQLQuery());
      aQuery = aPlanner.validate(aQuery);
      RelNode aRelNode = aPlanner.rel(aQuery).project();
      aRelNode = new RelBuilderContext(theConfig, null).applyRules(aRelNode, NameSensitiveProjectRemoveRule.INSTANCE, FilterJoinRule.FILTER_ON_JOIN);
      return aRelNode;
    } catch (SqlParseException | ValidationException ex) {
      StringBuilder aMessage = new StringBuilder();
      if (theLogicalTable instanceof SQLTable) {
        aMessage.append("Unable to parse logical table [[").append(((SQLTable) theLogicalTable).getSQLTableName()).append("]]: ");
      } else {
        aMessage.append("Unable to parse R2RML view query [[").append(theLogicalTable.getSQLQuery()).append("]]: ");
      }
      // Unknown functions get a hint about the sql.functions option. "Encountered" parser errors
      // are cut to their first line. Otherwise the nested Calcite context message is preferred
      // over the wrapper's.
      if (ex.getMessage().contains("No match found for function signature")) {
        aMessage.append(ex.getMessage().replaceAll("^org\\.apache\\.calcite\\.runtime\\.CalciteContextException: ", ""))
                .append(". Custom functions can be registered using the sql.functions property in the virtual graph configuration.");
      } else if (ex.getMessage().startsWith("Encountered ")) {
          aMessage.append(ex.getMessage().replaceAll("(?s)\n.*", ""));
      } else if (ex.getCause() instanceof CalciteContextException) {
        aMessage.append(ex.getCause().getMessage());
      } else {
        aMessage.append(ex.getMessage());
      }
      IllegalArgumentException newEx = new IllegalArgumentException(aMessage.toString());
      // The original exception is attached only when debug logging is on, so normal error output
      // stays short.
      if (LOGGER.isDebugEnabled()) {
        newEx.addSuppressed(ex);
      }
      throw newEx;
    } catch(RelConversionException theE) {
      throw new IllegalArgumentException(theE);
    }
  }

  /**
   * Hashing and equality use only the wrapped triples map, so two wrappers of the same mapping are
   * equal whatever their plan or key flag.
   */
  @Override
  public int hashCode() {
    return mTriplesMap.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null || !(obj instanceof VegaTriplesMap)) {
      return false;
    } else {
      VegaTriplesMap v = (VegaTriplesMap) obj;
      return mTriplesMap.equals(v.getTriplesMap());
    }
  }
}
