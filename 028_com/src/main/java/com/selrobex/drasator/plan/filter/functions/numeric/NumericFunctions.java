/*
 * Guice module that contributes the numeric function implementations to a set binding of Function.
 * Each one is scoped as a singleton, so an injector creates at most one instance per class. The
 * same class also supplies getCommonDatatype, a stateless static helper that IntegerDivide, Mod
 * and Multiply call to choose the arithmetic for a pair of operands. Guice runs configure when an
 * injector is built from this module, and getCommonDatatype can be called at any time.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.functions.Function;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;
import com.drasator.stark.Datatype;

public final class NumericFunctions extends AbstractModule {

	@Override
	protected void configure() {
		// Each Multibinder.newSetBinder call with the same binder and the Function type returns a
		// handle to the same set. Every addBinding below therefore adds to one shared Set of
		// Function rather than creating a separate one.
		Multibinder.newSetBinder(binder(), Function.class)
		           .addBinding().to(Abs.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class)
		           .addBinding().to(ACos.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class)
                   .addBinding().to(ACosec.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class)
                   .addBinding().to(ACotan.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class)
		           .addBinding().to(Add.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class)
                   .addBinding().to(ASec.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class)
		           .addBinding().to(ASin.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class)
		           .addBinding().to(ATan.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class)
		           .addBinding().to(Cartesian.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class)
		           .addBinding().to(Ceil.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class)
		           .addBinding().to(Cos.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class)
                   .addBinding().to(Cosec.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class)
                   .addBinding().to(Cotan.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class)
		           .addBinding().to(Cosh.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class)
                   .addBinding().to(Cube.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class)
		           .addBinding().to(Divide.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class)
                   .addBinding().to(Factorial.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class)
		           .addBinding().to(Floor.class).in(Singleton.class);
        // IntegerDivide, and Mod and Multiply bound below, call getCommonDatatype from this class
        // during evaluation.
        Multibinder.newSetBinder(binder(), Function.class)
                   .addBinding().to(IntegerDivide.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class)
		           .addBinding().to(Ln.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class)
		           .addBinding().to(Log.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class)
                   .addBinding().to(Mod.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class)
		           .addBinding().to(Multiply.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class)
		           .addBinding().to(Pow.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class)
                   .addBinding().to(Pythagoras.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class)
		           .addBinding().to(Rand.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class)
                   .addBinding().to(Reciprocal.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class)
                   .addBinding().to(Root.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class)
		           .addBinding().to(Round.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class)
                   .addBinding().to(RoundHalfToEven.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class)
                   .addBinding().to(Sec.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class)
		           .addBinding().to(Sin.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class)
		           .addBinding().to(Sinh.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class)
                   .addBinding().to(Sq.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class)
		           .addBinding().to(Subtract.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class)
		           .addBinding().to(Tan.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class)
                   .addBinding().to(Ten.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class)
		           .addBinding().to(Tanh.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class)
		           .addBinding().to(ToDegrees.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class)
		           .addBinding().to(ToRadians.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class)
                   .addBinding().to(UnaryMinus.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class)
                   .addBinding().to(UnaryPlus.class).in(Singleton.class);
		// Min and Max compare their arguments as doubles and do not use getCommonDatatype.
		Multibinder.newSetBinder(binder(), Function.class)
		           .addBinding().to(Min.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class)
		           .addBinding().to(Max.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class)
                   .addBinding().to(PI.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class)
		           .addBinding().to(SQRT.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class)
                   .addBinding().to(E.class).in(Singleton.class);
	}

	/**
	 * Determines the common datatype between 2 datatypes. In XPath the following datatypes represent the numeric hierarchy:
	 * <ul>
	 * <li>integer</li>
	 * <li>decimal</li>
	 * <li>float</li>
	 * <li>double</li>
	 * </ul>
	 */
	public static Datatype getCommonDatatype(Datatype theLeftDatatype, Datatype theRightDatatype) {
		// INTEGER is the fallback when neither side is double, float or decimal. That covers two
		// integers and also any datatype outside those four, non-numeric ones included.
		Datatype aCommonType = Datatype.INTEGER;

		// Datatype is an enum (Mod and Multiply switch on it), so == tests constant identity. The
		// checks run from the widest type down, so the widest type on either side wins regardless
		// of position: (INTEGER, DECIMAL) gives DECIMAL, (DECIMAL, FLOAT) gives FLOAT, and (FLOAT,
		// DOUBLE) gives DOUBLE.
		if (theLeftDatatype == Datatype.DOUBLE || theRightDatatype == Datatype.DOUBLE) {
			aCommonType = Datatype.DOUBLE;
		}
		else if (theLeftDatatype == Datatype.FLOAT || theRightDatatype == Datatype.FLOAT) {
			// FLOAT is reached only when neither side is DOUBLE.
			aCommonType = Datatype.FLOAT;
		}
		else if (theLeftDatatype == Datatype.DECIMAL || theRightDatatype == Datatype.DECIMAL) {
			// DECIMAL is reached only when neither side is DOUBLE or FLOAT, so (DECIMAL, INTEGER)
			// lands here.
			aCommonType = Datatype.DECIMAL;
		}

		// The result is always one of INTEGER, DOUBLE, FLOAT or DECIMAL, which is why the switches
		// in Mod and Multiply handle just these four.
		return aCommonType;
	}
}
