package com.selrobex.drasator.query;

import com.selrobex.common.base.Dates;
import com.selrobex.common.openrdf.query.Datasets;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.net.URI;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;
import org.openrdf.query.Dataset;
import org.openrdf.query.algebra.Extension;
import org.openrdf.query.algebra.ExtensionElem;
import org.openrdf.query.algebra.TupleExpr;
import org.openrdf.query.algebra.ValueConstant;
import org.openrdf.query.algebra.Var;
import org.openrdf.query.algebra.helpers.QueryModelVisitorBase;
import org.openrdf.query.parser.ParsedOperation;

/**
 * Base functionality for all Query implementations.
 *
 */
public abstract class AbstractQuery<T> implements Query<T> {

    private static final DrasatorValueFactory VF = DrasatorValueFactory.instance();

    /**
     * One value per variable name. Setting a name again replaces its value.
     */
    private final Map<String, Value> mBindings = Maps.newHashMap();

    private ExecutionMonitor mExecutionMonitor;

    private final String mQuery;

    private final String mBaseURI;

    private final ParsedOperation mParsedOperation;

    /**
     * Never null. dataset() maps null back to NO_DATASET.
     */
    private Dataset mDataset = Datasets.NO_DATASET;

    protected AbstractQuery(final String theQueryStr, final String theBaseURI, final ParsedOperation theQuery) {
        // Only the parsed query is required. The query string and base URI may be null.
        Preconditions.checkNotNull(theQuery, "The parsed query cannot be null");

        mQuery = theQueryStr;
        mBaseURI = theBaseURI;
        mParsedOperation = theQuery;
    }

    protected String getBaseURI() {
        return mBaseURI;
    }

    protected Map<String, Value> getBindings() {
        return mBindings;
    }

    @Override
    public Dataset getDataset() {
        return mDataset;
    }

    @Override
    public ParsedOperation getParsedOperation() {
        return mParsedOperation;
    }

    @Override
    public Query<T> dataset(final Dataset theDataset) {
        mDataset = Objects.firstNonNull(theDataset, Datasets.NO_DATASET);

        return this;
    }

    /**
     * <p>Return a new tuple expression with each of the supplied bindings applied.</p>
     * 
     * <p>{@code projection} contains the variables that are projected by the query.</p>
     * 
     * <p>Variables are replaced by the binding. Each bound projected variable will be introduced by the
     * appropriate extension.</p>
     * 
     * @param theExpr the query to replace 
     * @param theProjection the projected variables
     * @param theBindings the list of bindings to apply 
     * @return the new tuple expression
     */
    protected static TupleExpr applyBindings(final TupleExpr theExpr, final Collection<String> theProjection, final Map<String, Value> theBindings) {
        try {
    		if (theBindings.isEmpty()) {
    			return theExpr;
            }
            else {
    			TupleExpr aTExpr = theExpr;

                final List<ExtensionElem> aExt = Lists.newArrayList();

                final Set<String> seen = Sets.newHashSet();
                // A holder the anonymous visitor can write to, since captured locals must be
                // effectively final.
                final AtomicReference<Extension> extRef = new AtomicReference<Extension>(null);

                theExpr.visit(new QueryModelVisitorBase<Exception>() {
                    public void meet(Extension theExtension) throws Exception {
                        // Children are visited before the set below. An enclosing Extension is
                        // therefore recorded after any nested one, and the outermost one wins.
                        super.meet(theExtension);

                        // if we have an an extension covering the BIND clause we need to use that instead of creating a new one
                        extRef.set(theExtension);
                    }

                    public void meet(final Var theVar) throws Exception {
                        super.meet(theVar);
                        // if we have a binding for the var then use the binding
                        for (String aName : theBindings.keySet()) {
                            Value aValue = theBindings.get(aName);
                            if (aName.equals(theVar.getName())) {
                                theVar.setValue(aValue);

                                // A projected variable can occur many times but gets only one
                                // ExtensionElem.
                                if (theProjection.contains(aName) && !seen.contains(aName)) {
                                    aExt.add(new ExtensionElem(new ValueConstant(aValue), aName));
                                    seen.add(aName);
                                }
                            }
                        }
                    }
                });

                // No projected variable was bound. The Vars now carry values, but no extension is
                // needed.
                if (aExt.isEmpty()) {
                    return aTExpr;
                }
                else if (extRef.get() != null) {
                    // Appending to the existing Extension keeps a single node, instead of wrapping
                    // the tree in a second one.
                    extRef.get().getElements().addAll(aExt);
                    return aTExpr;
                }
                else {
                    return new Extension(aTExpr, aExt);
                }
            }
        }
        catch (Exception e) {
            // Checked visitor exceptions are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        // -1 for offset and limit means neither is rendered.
        return SPARQLUtil.getString(mQuery, -1, -1, getBindings());
    }

    @Override
    public String getQueryString() {
        return mQuery;
    }

    @Override
    public void setMonitor(final ExecutionMonitor theMonitor) {
        mExecutionMonitor = theMonitor;
    }

    @Override
    public ExecutionMonitor getMonitor() {
        return mExecutionMonitor;
    }

    /**
     * <p>Set the parameter with the specified local name, casting {@link Object theObj} to the appropriate Sesame object representation, if possible.</p>
     *
     * <p>See any of the {@link #parameter} methods, such as {@link #parameter(String, int)}, for a list of type mappings which will be applied.</p>
     *
     * <p>This method is useful if the value of the parameter to be added is not statically know, however, is only known to be an instance of {@link Object}.</p>
     *
     * <p>If the instance object type has not defined mapping, this method will silently ignore it. User should take care of the value type passed.</p>
     *
     * <p>This method supports chaining, as it will return this instance of {@link com.selrobex.drasator.query.Query}</p>
     *
     * @param theName the parameter name
     * @param theObj the parameter value as an object
     * @return this instance with the parameter set
     */
    @Override
    public Query<T> parameter(final String theName, final Object theObj) {
        // A null value removes any binding for the name.
        if (theObj == null) {
            mBindings.remove(theName);

            return this;
        }

        // Sesame URIs are Values and end here. Only java.net.URI reaches the URI branch below.
        if (theObj instanceof Value) {
            return parameter(theName, (Value) theObj);
        }
        else if (theObj instanceof Boolean) {
            // Unboxing selects the primitive overload, which builds a typed literal.
            return parameter(theName, (boolean) (Boolean) theObj);
        }
        else if (theObj instanceof Long) {
            return parameter(theName, (long) (Long) theObj);
        }
        else if (theObj instanceof Integer) {
            return parameter(theName, (int) (Integer) theObj);
        }
        else if (theObj instanceof Float) {
            return parameter(theName, (float) (Float) theObj);
        }
        else if (theObj instanceof Double) {
            return parameter(theName, (double) (Double) theObj);
        }
        else if (theObj instanceof Short) {
            return parameter(theName, (short) (Short) theObj);
        }
        else if (theObj instanceof Date) {
            return parameter(theName, (Date) theObj);
        }
        else if (theObj instanceof Byte) {
            return parameter(theName, (byte) (Byte) theObj);
        }
        else if (theObj instanceof GregorianCalendar) {
            return parameter(theName, (GregorianCalendar) theObj);
        }
        else if (theObj instanceof URI) {
            return parameter(theName, (URI) theObj);
        }
        else if (theObj instanceof String) {
            return parameter(theName, (String) theObj);
        }
        else {
            // Unmapped types are ignored, and any earlier binding for the name stays.
            return this;
        }
    }

    /**
     * <p>Set the parameter with the specified local name to the supplied Sesame {@link Value}.</p>
     *
     * <p>For example, if the query was specified as:</p>
     *
     <pre><code>select * where {
     &lt;mybnode&gt; "myliteral"  &lt;mypredicate&gt; .
     }</code></pre>
     *
     * <p>Then one could replace the subject and predicate with something else.  E.g. replace "mybnode" with the URI {@code http://foo.com/baz}.</p>
     *
     * <pre><code>URI uri = new URIMpl("http://foo.com/baz")
     * parameter("mybnode", uri)</code></pre>
     *
     * <p>All occurrences of "mybnode" in the query will be replaced by {@code http://foo.com/baz}.</p>
     *
     * <p>See also {@link #parameter} for various other methods for setting commonly used java types as parameters.</p>
     *
     * <p>This method supports chaining, as it will return this instance of {@link com.selrobex.drasator.query.Query}</p>
     *
     * @param theName the parameter name
     * @param theValue the parameter value
     * @return this instance with the parameter set
     */
    @Override
    public Query<T> parameter(final String theName, final Value theValue) {
        if (theValue == null) {
            mBindings.remove(theName);
        }
        else {
            mBindings.put(theName, theValue);
        }

        return this;
    }

    @Override
    public Query<T> parameter(final String theName, final int theValue) {
        return parameter(theName, VF.createLiteral(theValue));
    }

    @Override
    public Query<T> parameter(final String theName, final long theValue) {
        return parameter(theName, VF.createLiteral(theValue));
    }

    @Override
    public Query<T> parameter(final String theName, final float theValue) {
        return parameter(theName, VF.createLiteral(theValue));
    }

    @Override
    public Query<T> parameter(final String theName, final double theValue) {
        return parameter(theName, VF.createLiteral(theValue));
    }

    @Override
    public Query<T> parameter(final String theName, final short theValue) {
        return parameter(theName, VF.createLiteral(theValue));
    }

    @Override
    public Query<T> parameter(final String theName, final boolean theValue) {
        return parameter(theName, VF.createLiteral(theValue));
    }

    @Override
    public Query<T> parameter(final String theName, final byte theValue) {
        return parameter(theName, VF.createLiteral(theValue));
    }

    @Override
    public Query<T> parameter(final String theName, final String theValue) {
        // The string is typed explicitly as xsd:string.
        return parameter(theName, VF.createLiteral(theValue, XMLSchema.STRING));
    }

    @Override
    public Query<T> parameter(final String theName, final Date theValue) {
        // The date is bound as an xsd:date literal.
        return parameter(theName, VF.createLiteral(Dates.date(theValue), XMLSchema.DATE));
    }

    @Override
    public Query<T> parameter(final String theName, final GregorianCalendar theValue) {
        return parameter(theName, VF.createLiteral(theValue));
    }

    @Override
    public Query<T> parameter(final String theName, final URI theURI) {
        // The URI is bound as an xsd:anyURI literal, not as a resource.
        return parameter(theName, VF.createLiteral(theURI.toString(), XMLSchema.ANYURI));
    }	
}
