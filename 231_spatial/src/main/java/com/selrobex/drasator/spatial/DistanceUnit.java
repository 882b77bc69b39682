/*
 * Converts distances between imperial lengths, metric lengths and angles, where an angle is the
 * arc that a length spans on a sphere with the Earth's mean radius from spatial4j's DistanceUtils.
 * Each constant holds the conversions out of its own unit, so Foot.toMeters(d) reads d as feet and
 * returns meters. Length-to-length steps are fixed multipliers or divisors. Angle steps pass
 * through miles or kilometers and a DistanceUtils call with the radius in that same unit. Because
 * many factors are rounded, converting there and back need not return the exact input.
 */
package com.selrobex.drasator.spatial;

import org.locationtech.spatial4j.distance.DistanceUtils;

/**
 * <p>Enumeration of different distance units and towards/from conversion factors</p>
 *
 */
public enum DistanceUnit {
    /**
     * Conversions out of inches; lengths use exact ratios (12 per foot, 36 per yard, 63360 per
     * mile), and angles go through miles.
     */
    Inch {

        // Reads theValue in theUnit and returns inches by dispatching to theUnit's toInches; for
        // example Inch.convert(2, Foot) calls Foot.toInches(2) and returns 24.
        @Override
        public double convert(final double theValue, final DistanceUnit theUnit) {
            return theUnit.toInches(theValue);
        }

        @Override
        public double toInches(final double theDistance) {
            return theDistance;
        }

        @Override
        public double toFeet(final double theDistance) {
            return theDistance * 1D / 12D;
        }

        @Override
        public double toYards(final double theDistance) {
            return theDistance * 1D / 36D;
        }

        @Override
        public double toCentimeters(final double theDistance) {
            return theDistance * 2.54D;
        }

        @Override
        public double toMeters(final double theDistance) {
            return theDistance * 0.0254D;
        }

        @Override
        public double toKilometers(final double theDistance) {
            return theDistance * 0.0000254D;
        }

        @Override
        public double toMiles(final double theDistance) {
            return theDistance / (5280D * 12D);
        }

        // Angles are taken from the distance in miles, so 63360 inches becomes one mile and then
        // Mile.toDegrees(1); toRadians below follows the same path.
        @Override
        public double toDegrees(final double theDistance) {
            return Mile.toDegrees(toMiles(theDistance));
        }

        @Override
        public double toRadians(final double theDistance) {
            return Mile.toRadians(toMiles(theDistance));
        }
    },
    Foot {

        @Override
        public double convert(final double theValue, final DistanceUnit theUnit) {
            return theUnit.toFeet(theValue);
        }

        @Override
        public double toInches(final double theDistance) {
            return theDistance * 12D;
        }

        @Override
        public double toFeet(final double theDistance) {
            return theDistance;
        }

        @Override
        public double toYards(final double theDistance) {
            return theDistance * 1D / 3D;
        }

        @Override
        public double toCentimeters(final double theDistance) {
            return theDistance * 30.48D;
        }

        @Override
        public double toMeters(final double theDistance) {
            return theDistance * 0.3048D;
        }

        @Override
        public double toKilometers(final double theDistance) {
            return theDistance * 0.0003048D;
        }

        @Override
        public double toMiles(final double theDistance) {
            return theDistance / 5280D;
        }

        // As with inches, feet are first turned into miles (5280 feet to one mile) before Mile
        // computes the arc angle.
        @Override
        public double toDegrees(final double theDistance) {
            return Mile.toDegrees(toMiles(theDistance));
        }

        @Override
        public double toRadians(final double theDistance) {
            return Mile.toRadians(toMiles(theDistance));
        }
    },
    Yard {

        @Override
        public double convert(final double theValue, final DistanceUnit theUnit) {
            return theUnit.toYards(theValue);
        }

        @Override
        public double toInches(final double theDistance) {
            return theDistance * 36D;
        }

        @Override
        public double toFeet(final double theDistance) {
            return theDistance * 3D;
        }

        @Override
        public double toYards(final double theDistance) {
            return theDistance;
        }

        @Override
        public double toCentimeters(final double theDistance) {
            return theDistance * 91.44D;
        }

        @Override
        public double toMeters(final double theDistance) {
            return theDistance * 0.9144D;
        }

        @Override
        public double toKilometers(final double theDistance) {
            return theDistance * 0.0009144D;
        }

        // Uses a rounded reciprocal of 1760 rather than a division, so 1760 yards gives about
        // 1.00000032 miles, not exactly 1.
        @Override
        public double toMiles(final double theDistance) {
            return theDistance * 0.000568182D;
        }

        @Override
        public double toDegrees(final double theDistance) {
            return Mile.toDegrees(toMiles(theDistance));
        }

        @Override
        public double toRadians(final double theDistance) {
            return Mile.toRadians(toMiles(theDistance));
        }
    },
    /**
     * Mile is the hub for imperial angle conversions: Inch, Foot and Yard call its toDegrees and
     * toRadians, and Radian calls its length methods.
     */
    Mile {

        @Override
        public double convert(final double theValue, final DistanceUnit theUnit) {
            return theUnit.toMiles(theValue);
        }

        @Override
        public double toInches(final double theDistance) {
            return theDistance * 63360D;
        }

        @Override
        public double toFeet(final double theDistance) {
            return theDistance * 5280D;
        }

        @Override
        public double toYards(final double theDistance) {
            return theDistance * 1760D;
        }

        @Override
        public double toCentimeters(final double theDistance) {
            return theDistance * 160934D;
        }

        @Override
        public double toMeters(final double theDistance) {
            return theDistance * 1609.34D;
        }

        @Override
        public double toKilometers(final double theDistance) {
            return theDistance * 1.60934D;
        }

        @Override
        public double toMiles(final double theDistance) {
            return theDistance;
        }

        // dist2Degrees treats theDistance as an arc on a sphere of EARTH_MEAN_RADIUS_MI and
        // returns the central angle in degrees; the distance and the radius must be in the same
        // unit, which is why the mile radius is used here.
        @Override
        public double toDegrees(final double theDistance) {
            return DistanceUtils.dist2Degrees(theDistance, DistanceUtils.EARTH_MEAN_RADIUS_MI);
        }

        // Same arc model as toDegrees, but returns the central angle in radians.
        @Override
        public double toRadians(final double theDistance) {
            return DistanceUtils.dist2Radians(theDistance, DistanceUtils.EARTH_MEAN_RADIUS_MI);
        }
    },
    /**
     * A radian value is an arc angle on the mean-radius sphere; lengths come from radians2Dist,
     * using the mile radius for imperial targets and the kilometer radius for metric ones.
     */
    Radian {

        @Override
        public double convert(final double theValue, final DistanceUnit theUnit) {
            return theUnit.toRadians(theValue);
        }

        // radians2Dist multiplies the angle by the mile radius to get miles, which Mile then
        // scales to inches; feet and yards work the same way.
        @Override
        public double toInches(final double theDistance) {
            return Mile.toInches(DistanceUtils.radians2Dist(theDistance, DistanceUtils.EARTH_MEAN_RADIUS_MI));
        }

        @Override
        public double toFeet(final double theDistance) {
            return Mile.toFeet(DistanceUtils.radians2Dist(theDistance, DistanceUtils.EARTH_MEAN_RADIUS_MI));
        }

        @Override
        public double toYards(final double theDistance) {
            return Mile.toYards(DistanceUtils.radians2Dist(theDistance, DistanceUtils.EARTH_MEAN_RADIUS_MI));
        }

        // Metric targets switch to the kilometer radius, so the result is kilometers scaled by
        // Kilometer rather than miles scaled by Mile.
        @Override
        public double toCentimeters(final double theDistance) {
            return Kilometer.toCentimeters(DistanceUtils.radians2Dist(theDistance, DistanceUtils.EARTH_MEAN_RADIUS_KM));
        }

        @Override
        public double toMeters(final double theDistance) {
            return Kilometer.toMeters(DistanceUtils.radians2Dist(theDistance, DistanceUtils.EARTH_MEAN_RADIUS_KM));
        }

        @Override
        public double toKilometers(final double theDistance) {
            return DistanceUtils.radians2Dist(theDistance, DistanceUtils.EARTH_MEAN_RADIUS_KM);
        }

        @Override
        public double toMiles(final double theDistance) {
            return DistanceUtils.radians2Dist(theDistance, DistanceUtils.EARTH_MEAN_RADIUS_MI);
        }

        @Override
        public double toRadians(final double theDistance) {
            return theDistance;
        }

        // A pure angle conversion of 180/π degrees per radian, with no radius involved.
        @Override
        public double toDegrees(final double theDistance) {
            return DistanceUtils.toDegrees(theDistance);
        }
    },
    /**
     * A degree value is an arc angle; every length target goes through toKilometers with the
     * kilometer radius and is then scaled by Kilometer, the imperial units included.
     */
    Degree {

        @Override
        public double convert(final double theValue, final DistanceUnit theUnit) {
            return theUnit.toDegrees(theValue);
        }

        @Override
        public double toInches(final double theDistance) {
            return Kilometer.toInches(toKilometers(theDistance));
        }

        @Override
        public double toFeet(final double theDistance) {
            return Kilometer.toFeet(toKilometers(theDistance));
        }

        @Override
        public double toYards(final double theDistance) {
            return Kilometer.toYards(toKilometers(theDistance));
        }

        @Override
        public double toCentimeters(final double theDistance) {
            return Kilometer.toCentimeters(toKilometers(theDistance));
        }

        @Override
        public double toMeters(final double theDistance) {
            return Kilometer.toMeters(toKilometers(theDistance));
        }

        // degrees2Dist turns the angle into radians and multiplies by EARTH_MEAN_RADIUS_KM, giving
        // the arc length in kilometers that the other length methods of this constant build on.
        @Override
        public double toKilometers(final double theDistance) {
            return DistanceUtils.degrees2Dist(theDistance, DistanceUtils.EARTH_MEAN_RADIUS_KM);
        }

        @Override
        public double toMiles(final double theDistance) {
            return Kilometer.toMiles(toKilometers(theDistance));
        }

        @Override
        public double toDegrees(final double theDistance) {
            return theDistance;
        }

        // Angle to angle, so no radius is involved; 180 degrees gives π.
        @Override
        public double toRadians(final double theDistance) {
            return DistanceUtils.toRadians(theDistance);
        }
    },
    Centimeter {

        @Override
        public double convert(final double theValue, final DistanceUnit theUnit) {
            return theUnit.toCentimeters(theValue);
        }

        @Override
        public double toInches(final double theDistance) {
            return theDistance * 0.393701D;
        }

        @Override
        public double toFeet(final double theDistance) {
            return theDistance * 0.0328084D;
        }

        @Override
        public double toYards(final double theDistance) {
            return theDistance * 0.0109361D;
        }

        @Override
        public double toCentimeters(final double theDistance) {
            return theDistance;
        }

        @Override
        public double toMeters(final double theDistance) {
            return theDistance * 0.01D;
        }

        @Override
        public double toKilometers(final double theDistance) {
            return theDistance * 0.00001D;
        }

        @Override
        public double toMiles(final double theDistance) {
            return theDistance * 0.0000062137D;
        }

        // The length is first reduced to kilometers (100000 centimeters is one kilometer), and
        // dist2Degrees then turns it into an angle with the kilometer radius.
        @Override
        public double toDegrees(final double theDistance) {
            return DistanceUtils.dist2Degrees(toKilometers(theDistance), DistanceUtils.EARTH_MEAN_RADIUS_KM);
        }

        // Goes through degrees first, so the radian result is the degree result times π/180.
        @Override
        public double toRadians(final double theDistance) {
            return DistanceUtils.toRadians(toDegrees(theDistance));
        }
    },
    /**
     * Meter overrides only the length conversions; its toDegrees and toRadians come from the
     * enum's shared defaults, which start from toKilometers, so 1000 meters is treated as one
     * kilometer of arc.
     */
    Meter {

        @Override
        public double convert(final double theValue, final DistanceUnit theUnit) {
            return theUnit.toMeters(theValue);
        }

        @Override
        public double toInches(final double theDistance) {
            return theDistance * 39.3701D;
        }

        @Override
        public double toFeet(final double theDistance) {
            return theDistance * 3.28084D;
        }

        @Override
        public double toYards(final double theDistance) {
            return theDistance * 1.09361D;
        }

        @Override
        public double toCentimeters(final double theDistance) {
            return theDistance * 100D;
        }

        @Override
        public double toMeters(final double theDistance) {
            return theDistance;
        }

        @Override
        public double toKilometers(final double theDistance) {
            return theDistance * 0.001D;
        }

        @Override
        public double toMiles(final double theDistance) {
            return theDistance * 0.000621371D;
        }
    },
    /**
     * Kilometer supplies the length scaling that Degree uses for every length target and Radian
     * uses for metric ones; its toRadians comes from the shared default, through its own
     * toDegrees.
     */
    Kilometer {

        @Override
        public double convert(final double theValue, final DistanceUnit theUnit) {
            return theUnit.toKilometers(theValue);
        }

        @Override
        public double toInches(final double theDistance) {
            return theDistance * 39370.1D;
        }

        @Override
        public double toFeet(final double theDistance) {
            return theDistance * 3280.84D;
        }

        @Override
        public double toYards(final double theDistance) {
            return theDistance * 1093.61D;
        }

        @Override
        public double toCentimeters(final double theDistance) {
            return theDistance * 100000D;
        }

        @Override
        public double toMeters(final double theDistance) {
            return theDistance * 1000D;
        }

        @Override
        public double toKilometers(final double theDistance) {
            return theDistance;
        }

        @Override
        public double toMiles(final double theDistance) {
            return theDistance * 0.621371192D;
        }

        // Uses a fixed degrees-per-kilometer factor instead of dist2Degrees, so 10 km gives
        // 0.08993203677616635 degrees; the inherited toRadians converts that result.
        @Override
        public double toDegrees(final double theDistance) {
            return 0.008993203677616635D * theDistance;
        }
    };

    /**
     * Each constant implements this as theUnit.toX(theValue), where X is the constant itself, so
     * the receiver is the target unit and theUnit is the source unit.
     */
    public abstract double convert(final double theValue, final DistanceUnit theUnit);

    /**
     * Each length method defaults to throwing AbstractMethodError; every constant supplies its own
     * versions, so a constant that left one out would fail only when that conversion is called.
     */
    public double toInches(final double theDistance) {
        throw new AbstractMethodError();
    }

    public double toFeet(final double theDistance) {
        throw new AbstractMethodError();
    }

    public double toYards(final double theDistance) {
        throw new AbstractMethodError();
    }

    public double toCentimeters(final double theDistance) {
        throw new AbstractMethodError();
    }

    public double toMeters(final double theDistance) {
        throw new AbstractMethodError();
    }

    public double toKilometers(final double theDistance) {
        throw new AbstractMethodError();
    }

    public double toMiles(final double theDistance) {
        throw new AbstractMethodError();
    }

    /**
     * Shared default for constants that do not override it (only Meter here): the length becomes
     * kilometers, and those become the arc angle on the kilometer-radius sphere.
     */
    public double toDegrees(final double theDistance) {
        return DistanceUtils.dist2Degrees(toKilometers(theDistance), DistanceUtils.EARTH_MEAN_RADIUS_KM);
    }

    /**
     * Shared default that derives radians from this unit's own toDegrees; Meter and Kilometer both
     * reach it, each through its own degree conversion.
     */
    public double toRadians(final double theDistance) {
        return DistanceUtils.toRadians(toDegrees(theDistance));
    }
}
