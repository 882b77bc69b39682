/*
 * Holds a solution of up to twenty long values in named fields rather than an array, with a nested
 * factory that builds instances for callers that only know the SolutionFactory interface. A slot
 * is read and written by index through the switches in get and set, and every other method is
 * built on those two or on the fields directly. The join methods treat a slot value of 0 as empty:
 * a non-zero value fills an empty slot, and two different non-zero values conflict. Joins also
 * combine the multiplicity kept by the superclass in mMultiplicity, and report failure when the
 * product is not positive.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.HashCodeUtil;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.google.common.base.Preconditions;

/**
 * <p>Partial imrepementation of a {@code Solution} with values stored as a series of long fields.</p>
 *
 *
 */
@Deprecated
public final class StaticSolution extends AbstractSolution {

	/**
	 * Returns a new factory on each call; the factory holds no state.
	 */
	public static SolutionFactory createSolutionFactory() {
		return new StaticSolutionFactory();
	}
	
	/**
	 * Calls the package-private constructors, so both size limits below also apply to solutions
	 * made through the factory.
	 */
	public static final class StaticSolutionFactory implements SolutionFactory {
		
		@Override
		public Solution newSolution(int theSize) {
			return new StaticSolution(theSize);
		}
		
		@Override
		public Solution newSolution(long[] theArray) {
			return new StaticSolution(theArray);
		}
	}
		
    /**
     * Logical length in 0..20, fixed at construction; set, clear and the joins never change it.
     */
    private final int size;
    /**
     * Slots for indices 0..19, all 0 until set. A slot past size still exists and is still
     * compared by equals and written by the joins.
     */
    private long zero, one, two, three, four, five, six, seven, eight, nine, ten,
        eleven, twelve, thirteen, fourteen, fifteen, sixteen, seventeen, eighteen, nineteen;

    StaticSolution(final int theSize) {
        // Guava's checkArgument throws IllegalArgumentException for a size above 20, the number of
        // slot fields.
        Preconditions.checkArgument(theSize <= 20, "Solution too large: " + theSize);
        size = theSize;
    }

    StaticSolution(final long[] theArray) {
        // Same limit of 20 as the sized constructor; the array's values then fill slots
        // 0..length-1 in order.
        Preconditions.checkArgument(theArray.length <= 20, "Solution too large: " + theArray.length);
        size = theArray.length;
        for (int i = 0; i < theArray.length; i++) {
            set(i, theArray[i]);
        }
    }

    protected StaticSolution(final StaticSolution theStaticSolution) {
        // The source goes to the superclass constructor before the size and the twenty slots are
        // copied one by one.
        super(theStaticSolution);
        size = theStaticSolution.size;
        zero = theStaticSolution.zero;
        one = theStaticSolution.one;
        two = theStaticSolution.two;
        three = theStaticSolution.three;
        four = theStaticSolution.four;
        five = theStaticSolution.five;
        six = theStaticSolution.six;
        seven = theStaticSolution.seven;
        eight = theStaticSolution.eight;
        nine = theStaticSolution.nine;
        ten = theStaticSolution.ten;
        eleven = theStaticSolution.eleven;
        twelve = theStaticSolution.twelve;
        thirteen = theStaticSolution.thirteen;
        fourteen = theStaticSolution.fourteen;
        fifteen = theStaticSolution.fifteen;
        sixteen = theStaticSolution.sixteen;
        seventeen = theStaticSolution.seventeen;
        eighteen = theStaticSolution.eighteen;
        nineteen = theStaticSolution.nineteen;
    }

    @Override
    public Solution copy() {
        return new StaticSolution(this);
    }

    @Override
    public final boolean equals(final Object theObj) {
        if (theObj == this) {
            return true;
        }
        if (theObj == null) {
            return false;
        }

        if (theObj instanceof StaticSolution) {
            StaticSolution s = (StaticSolution) theObj;
            // Compares size and all twenty slots, including those at or beyond size, so two
            // solutions with the same size can still differ in a slot past it.
            return size == s.size &&
                zero == s.zero &&
                one == s.one &&
                two == s.two &&
                three == s.three &&
                four == s.four &&
                five == s.five &&
                six == s.six &&
                seven == s.seven &&
                eight == s.eight &&
                nine == s.nine &&
                ten == s.ten &&
                eleven == s.eleven &&
                twelve == s.twelve &&
                thirteen == s.thirteen &&
                fourteen == s.fourteen &&
                fifteen == s.fifteen &&
                sixteen == s.sixteen &&
                seventeen == s.seventeen &&
                eighteen == s.eighteen &&
                nineteen == s.nineteen;
        }
        else {
            return false;
        }

    }

    @Override
    public final String toString() {
        // Prints only the first size slots, for example "[4, 0, 9]" for size 3, and "[]" for size
        // 0.
        StringBuilder aBuilder = new StringBuilder("[");
        for (int i = 0; i < size; i++) {
            aBuilder.append(get(i));
            if (i < size - 1) {
                aBuilder.append(", ");
            }
        }

        aBuilder.append("]");
        return aBuilder.toString();
    }

    @Override
    public final int hashCode() {
        // An empty solution hashes to 0. Otherwise the hash starts from seed 11 combined with slot
        // zero and folds in slots 1..size-1 in order, so slots past size do not affect it.
        if (size == 0) {
            return 0;
        }

        int code = HashCodeUtil.hash(11, zero);
        for (int i = 1; i < size; i++) {
            code = HashCodeUtil.hash(code, get(i));
        }

        return code;
    }

    @Override
    public final void clear() {
        // Clears the superclass state first, then zeroes all twenty slots; size is left as it is.
        super.clear();
        nineteen = eighteen = seventeen = sixteen = fifteen = fourteen = thirteen = twelve =
        eleven = ten = nine = eight = seven = six = five = four = three = two = one = zero = 0;
    }

    @Override
    public final long get(final int theIndex) {
        // Maps indices 0..19 to their fields; any other index, including a negative one, yields -1
        // instead of throwing.
        switch (theIndex) {
            case 0:
                return zero;
            case 1:
                return one;
            case 2:
                return two;
            case 3:
                return three;
            case 4:
                return four;
            case 5:
                return five;
            case 6:
                return six;
            case 7:
                return seven;
            case 8:
                return eight;
            case 9:
                return nine;
            case 10:
                return ten;
            case 11:
                return eleven;
            case 12:
                return twelve;
            case 13:
                return thirteen;
            case 14:
                return fourteen;
            case 15:
                return fifteen;
            case 16:
                return sixteen;
            case 17:
                return seventeen;
            case 18:
                return eighteen;
            case 19:
                return nineteen;
            default:
                return -1;
        }
    }

    @Override
    public final int size() {
        return size;
    }

    /**
     * Merges theSoln into this solution slot by slot over this.size slots. If the right value is
     * 0, the slot is kept. If the left value is 0, it takes the right value. Equal values are
     * kept. Two different non-zero values stop the loop with false. Example: this [3,0] with [0,5]
     * becomes [3,5]; [3,1] with [4,1] stops at slot 0. Slots merged before a conflict stay
     * written. With size 0 the loop never runs, so the result is false.
     */
    public final boolean join(final Solution theSoln) {
        boolean somethingJoined = false;
        for (int i = 0; i < this.size; i++) {
            long left_value = this.get(i);
            long right_value = theSoln.get(i);
            // Because & binds tighter than |, this test is true exactly when right_value is 0,
            // whatever left_value holds.
            if ((left_value == 0) & (right_value == 0) | (left_value != 0) & (right_value == 0)) {
                // Nothing to do here.
                somethingJoined = true;
            }
            else if (left_value == 0) {
                this.set(i, right_value);
                somethingJoined = true;
            }
            else if (left_value == right_value) {
                somethingJoined = true;
            }
            else {
                somethingJoined = false;
                break;
            }
        }

        if (somethingJoined) {
            // The multiplicity is multiplied only when the last slot examined did not conflict;
            // the result also needs the product to be positive.
            this.mMultiplicity *= theSoln.getMultiplicity();
        }

        return somethingJoined & this.mMultiplicity > 0;
    }

    @Override
    public final boolean join(final Solution theLeft, final Solution theRight) {
        // Both arguments must be StaticSolution instances, or the casts throw ClassCastException.
        // Each slot gets the left value when the right is 0, -1 when both are non-zero and
        // different, and otherwise the right value. Example: left 5, right 0 gives 5; left 0,
        // right 7 gives 7; left 5, right 7 gives -1, and the method returns false. All twenty
        // slots are merged regardless of size. On an early return, the slots before the conflict
        // are already overwritten and the multiplicity is unchanged.
        final StaticSolution left = (StaticSolution) theLeft;
        final StaticSolution right = (StaticSolution) theRight;
        zero = right.zero == 0 ? left.zero : (left.zero != 0) & (right.zero != left.zero) ? -1 : right.zero;
        if (zero == -1) return false;
        one = right.one == 0 ? left.one : (left.one != 0) & (right.one != left.one) ? -1 : right.one;
        if (one == -1) return false;
        two = right.two == 0 ? left.two : (left.two != 0) & (right.two != left.two) ? -1 : right.two;
        if (two == -1) return false;
        three = right.three == 0 ? left.three : (left.three != 0) & (right.three != left.three) ? -1 : right.three;
        if (three == -1) return false;
        four = right.four == 0 ? left.four : (left.four != 0) & (right.four != left.four) ? -1 : right.four;
        if (four == -1) return false;
        five = right.five == 0 ? left.five : (left.five != 0) & (right.five != left.five) ? -1 : right.five;
        if (five == -1) return false;
        six = right.six == 0 ? left.six : (left.six != 0) & (right.six != left.six) ? -1 : right.six;
        if (six == -1) return false;
        seven = right.seven == 0 ? left.seven : (left.seven != 0) & (right.seven != left.seven) ? -1 : right.seven;
        if (seven == -1) return false;
        eight = right.eight == 0 ? left.eight : (left.eight != 0) & (right.eight != left.eight) ? -1 : right.eight;
        if (eight == -1) return false;
        nine = right.nine == 0 ? left.nine : (left.nine != 0) & (right.nine != left.nine) ? -1 : right.nine;
        if (nine == -1) return false;
        ten = right.ten == 0 ? left.ten : (left.ten != 0) & (right.ten != left.ten) ? -1 : right.ten;
        if (ten == -1) return false;
        eleven = right.eleven == 0 ? left.eleven : (left.eleven != 0) & (right.eleven != left.eleven) ? -1 : right.eleven;
        if (eleven == -1) return false;
        twelve = right.twelve == 0 ? left.twelve : (left.twelve != 0) & (right.twelve != left.twelve) ? -1 : right.twelve;
        if (twelve == -1) return false;
        thirteen = right.thirteen == 0 ? left.thirteen : (left.thirteen != 0) & (right.thirteen != left.thirteen) ? -1 : right.thirteen;
        if (thirteen == -1) return false;
        fourteen = right.fourteen == 0 ? left.fourteen : (left.fourteen != 0) & (right.fourteen != left.fourteen) ? -1 : right.fourteen;
        if (fourteen == -1) return false;
        fifteen = right.fifteen == 0 ? left.fifteen : (left.fifteen != 0) & (right.fifteen != left.fifteen) ? -1 : right.fifteen;
        if (fifteen == -1) return false;
        sixteen = right.sixteen == 0 ? left.sixteen : (left.sixteen != 0) & (right.sixteen != left.sixteen) ? -1 : right.sixteen;
        if (sixteen == -1) return false;
        seventeen = right.seventeen == 0 ? left.seventeen : (left.seventeen != 0) & (right.seventeen != left.seventeen) ? -1 : right.seventeen;
        if (seventeen == -1) return false;
        eighteen = right.eighteen == 0 ? left.eighteen : (left.eighteen != 0) & (right.eighteen != left.eighteen) ? -1 : right.eighteen;
        if (eighteen == -1) return false;
        nineteen = right.nineteen == 0 ? left.nineteen : (left.nineteen != 0) & (right.nineteen != left.nineteen) ? -1 : right.nineteen;
        if (nineteen == -1) return false;
        // Only reached with no conflict; the product of the two multiplicities must be positive
        // for the join to succeed.
        this.mMultiplicity = theLeft.getMultiplicity() * theRight.getMultiplicity();
        return this.mMultiplicity > 0;
    }

    @Override
    public final void setJoin(final Solution theLeft, final Solution theRight) {
        // Unlike join, this never detects a conflict: a non-zero right value always wins. For
        // example, left 5 and right 7 give 7. The multiplicity is set to the product without
        // checking its sign.
        final StaticSolution left = (StaticSolution) theLeft;
        final StaticSolution right = (StaticSolution) theRight;
        zero = right.zero == 0 ? left.zero : right.zero;
        one = right.one == 0 ? left.one : right.one;
        two = right.two == 0 ? left.two : right.two;
        three = right.three == 0 ? left.three : right.three;
        four = right.four == 0 ? left.four : right.four;
        five = right.five == 0 ? left.five : right.five;
        six = right.six == 0 ? left.six : right.six;
        seven = right.seven == 0 ? left.seven : right.seven;
        eight = right.eight == 0 ? left.eight : right.eight;
        nine = right.nine == 0 ? left.nine : right.nine;
        ten = right.ten == 0 ? left.ten : right.ten;
        eleven = right.eleven == 0 ? left.eleven : right.eleven;
        twelve = right.twelve == 0 ? left.twelve : right.twelve;
        thirteen = right.thirteen == 0 ? left.thirteen : right.thirteen;
        fourteen = right.fourteen == 0 ? left.fourteen : right.fourteen;
        fifteen = right.fifteen == 0 ? left.fifteen : right.fifteen;
        sixteen = right.sixteen == 0 ? left.sixteen : right.sixteen;
        seventeen = right.seventeen == 0 ? left.seventeen : right.seventeen;
        eighteen = right.eighteen == 0 ? left.eighteen : right.eighteen;
        nineteen = right.nineteen == 0 ? left.nineteen : right.nineteen;

        this.mMultiplicity = theLeft.getMultiplicity() * theRight.getMultiplicity();
    }

    @Override
    public final void set(final int theIndex, final long theValue) {
        // Index -1 and any index outside 0..19 fall through the switch without changing anything.
        if (theIndex == -1) return;
        switch (theIndex) {
            case 0:
                zero = theValue;
                break;
            case 1:
                one = theValue;
                break;
            case 2:
                two = theValue;
                break;
            case 3:
                three = theValue;
                break;
            case 4:
                four = theValue;
                break;
            case 5:
                five = theValue;
                break;
            case 6:
                six = theValue;
                break;
            case 7:
                seven = theValue;
                break;
            case 8:
                eight = theValue;
                break;
            case 9:
                nine = theValue;
                break;
            case 10:
                ten = theValue;
                break;
            case 11:
                eleven = theValue;
                break;
            case 12:
                twelve = theValue;
                break;
            case 13:
                thirteen = theValue;
                break;
            case 14:
                fourteen = theValue;
                break;
            case 15:
                fifteen = theValue;
                break;
            case 16:
                sixteen = theValue;
                break;
            case 17:
                seventeen = theValue;
                break;
            case 18:
                eighteen = theValue;
                break;
            case 19:
                nineteen = theValue;
                break;
        }
    }

    @Override
    public final void set(final Solution theSolution) {
        // Copies slots from the highest index down to 0; source indices of 20 or more are silently
        // dropped by set, and this solution's size and multiplicity are not changed.
        int i = theSolution.size();
        while (--i >= 0) {
            set(i, theSolution.get(i));
        }
    }

    @Override
    public final boolean canJoin(final Solution theSoln) {
        for (int i = 0; i < this.size; i++) {
            long left_value = this.get(i);
            long right_value = theSoln.get(i);
            // The whole condition reduces to left_value != 0 && right_value != 0 && left_value !=
            // right_value. So (3,4) cannot join, while (3,0), (0,4) and (3,3) can. It matches
            // join's conflict rule without changing any slot or the multiplicity.
            if (((left_value == 0) & (right_value == 0)) == false && ((left_value != 0) & (right_value == 0)) == false && left_value != 0 && left_value != right_value) {
                return false;
            }
        }

        return true;
    }
}
