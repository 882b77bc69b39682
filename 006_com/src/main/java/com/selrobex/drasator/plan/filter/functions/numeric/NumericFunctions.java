/*
 * Guice module that adds every numeric filter function in this package to the shared multibound
 * set of Function implementations, each as a singleton. It also offers a package-level helper that
 * picks the result datatype for a pair of numeric operands. Guice merges what each newSetBinder
 * call for Function contributes into one set, so whatever injects Set<Function> sees all forty-two
 * classes listed here. RoundHalfToEven in this package uses the helper to decide which XML Schema
 * type its rounded result gets.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.functions.Function;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

import org.openrdf.model.URI;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>A util for adding math function bindings</p>
 */
public final class NumericFunctions extends AbstractModule {

    /**
     * Each line asks for the same Function set binder again and adds one more class. Guice keys
     * the set by its element type, so repeating the call has the same effect as adding to one
     * binder. Singleton scope means one instance per injector serves all evaluations, so any state
     * a function keeps, such as the random generator in Rand, is shared by every query that uses
     * it. A new numeric function needs one more line here, or it will not appear in the set.
     */
    @Override
    protected void configure() {
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Abs.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(ACos.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(ACosec.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(ACotan.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Add.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(ASec.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(ASin.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(ATan.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Cartesian.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Ceil.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Cos.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Cosec.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Cotan.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Cosh.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Cube.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Divide.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Factorial.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Floor.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(IntegerDivide.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Ln.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Log.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Mod.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Multiply.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Pow.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Pythagoras.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Rand.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Reciprocal.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Root.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Round.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(RoundHalfToEven.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Sec.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Sin.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Sinh.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Sq.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Subtract.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Tan.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Ten.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Tanh.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(ToDegrees.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(ToRadians.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(UnaryMinus.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(UnaryPlus.class).in(Singleton.class);
    }

    /**
     * Applies numeric type promotion to two operand datatypes: double wins over float, float over
     * decimal, and decimal over integer. The checks run in that order, so (xsd:float, xsd:double)
     * gives xsd:double and (xsd:integer, xsd:decimal) gives xsd:decimal. A pair with none of the
     * three wider types, including datatypes outside these four, falls back to xsd:integer. Both
     * datatypes are used as equals receivers, so a null one fails with NullPointerException unless
     * the left one is already xsd:double.
     */
    static URI getCommonDatatype(URI theLeftDatatype, URI theRightDatatype) {
        // Default for operand pairs that contain no wider numeric type.
        URI aCommonType = XMLSchema.INTEGER;

        if (theLeftDatatype.equals(XMLSchema.DOUBLE) || theRightDatatype.equals(XMLSchema.DOUBLE)) {
            aCommonType = XMLSchema.DOUBLE;
        }
        else if (theLeftDatatype.equals(XMLSchema.FLOAT) || theRightDatatype.equals(XMLSchema.FLOAT)) {
            aCommonType = XMLSchema.FLOAT;
        }
        else if (theLeftDatatype.equals(XMLSchema.DECIMAL) || theRightDatatype.equals(XMLSchema.DECIMAL)) {
            aCommonType = XMLSchema.DECIMAL;
        }

        return aCommonType;
    }

}
