package com.esri.core.geometry;

import java.io.Serializable;

/**
 * A unit of measurement, linear or angular, identified by its well known ID.
 */
public abstract class Unit implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The kinds of unit.
	 */
	public enum UnitType {
		LINEAR, ANGULAR
	}

	/**
	 * The units that services name in their parameters.
	 */
	public enum EsriUnit {
		UNKNOWN, INCHES, POINTS, FEET, YARDS, MILES, NAUTICAL_MILES, MILLIMETERS, CENTIMETERS, METERS, KILOMETERS, DECIMAL_DEGREES, DECIMETERS
	}

	protected int mWKID;
	protected String mName;
	protected String mDisplayName;
	protected String mPluralDisplayName;
	protected String mAbbreviation;
	protected int mID = -1;

	/**
	 * Pairs of well known ID and size in the base unit: metres for linear
	 * units, radians for angular ones (IDs 9101 to 9106).
	 */
	private static final double[] TO_BASE = { 9001, 1, 9002, 0.3048, 9003, 1200.0 / 3937, 9005, 0.3047972654, 9014, 1.8288,
			9030, 1852, 9031, 1.0000135965, 9033, 20.1168402336805, 9034, 0.201168402336805, 9035, 1609.34721869444, 9036, 1000,
			9037, 0.9143917962, 9038, 20.1166195164, 9039, 0.201166195164, 9040, 0.914398414616029, 9041, 0.304799471538676,
			9042, 20.1167651215526, 9043, 0.201167651215526, 9050, 0.9143992, 9051, 0.304799733333333, 9052, 20.1167824,
			9053, 0.201167824, 9060, 0.914399204289812, 9061, 0.304799734763271, 9062, 20.1167824943759, 9063, 0.201167824943759,
			9070, 0.304800833333333, 9080, 0.304799510248147, 9081, 0.30479841, 9082, 0.3047996, 9083, 0.3047995,
			9084, 0.914398530744441, 9085, 0.91439523, 9086, 0.9143988, 9087, 0.9143985, 9093, 1609.344, 9094, 0.304799710181509,
			9095, 0.3048007491, 9096, 0.9144, 109002, 0.914401828803658, 9097, 20.1168, 9098, 0.201168, 9099, 0.914398,
			9300, 0.304799333333333, 9301, 20.116756, 9302, 0.20116756, 109005, 0.1, 109006, 0.01, 109007, 0.001, 109008, 0.0254,
			109009, 0.0254000508001016, 109010, 5.0292, 109011, 5.02921005842012, 109012, 1853.248, 109013, 1853.184, 109030, 50000,
			109031, 150000, 9101, 1, 9102, Math.PI / 180, 9103, Math.PI / 10800, 9104, Math.PI / 648000, 9105, Math.PI / 200,
			9106, Math.PI / 200 };

	private static final String[] ANGULAR_NAMES = { "Radian", "Degree", "Minute", "Second", "Grad", "Gon" };
	private static final String[] ANGULAR_ABBREVIATIONS = { "rad", "deg", "min", "sec", "grad", "gon" };

	/**
	 * Returns the name of the unit.
	 */
	public abstract String getName();

	/**
	 * Returns the name to show for one unit.
	 */
	public abstract String getDisplayName();

	/**
	 * Returns the name to show for several units.
	 */
	public abstract String getPluralDisplayName();

	/**
	 * Returns the abbreviation of the unit.
	 */
	public abstract String getAbbreviation();

	/**
	 * Returns the well known ID of the unit.
	 */
	public abstract int getID();

	/**
	 * Returns whether the unit is linear or angular.
	 */
	public abstract UnitType getUnitType();

	/**
	 * Returns the factor that converts a value in this unit to the given unit
	 * of the same type.
	 */
	public abstract double getConversionFactor(Unit destUnit);

	/**
	 * Returns the size of this unit in its base unit (metres or radians).
	 * 
	 * @throws GeometryException
	 *             if the unit is not known.
	 */
	public double getUnitToBaseFactor() {
		for (int i = 0; i < TO_BASE.length; i += 2)
			if (TO_BASE[i] == mWKID)
				return TO_BASE[i + 1];
		throw new GeometryException("Unknown unit " + mWKID);
	}

	/**
	 * Creates the unit with the given well known ID: angular for IDs 9101 to
	 * 9106, linear otherwise.
	 */
	public static Unit create(int wkid) {
		return wkid >= 9101 && wkid <= 9106 ? new AngularUnit(wkid) : new LinearUnit(wkid);
	}

	/**
	 * Converts a value from one unit to another of the same type.
	 */
	public static double convertUnits(double value, Unit from, Unit to) {
		return value * from.getConversionFactor(to);
	}

	/**
	 * Converts the first count values from one unit to another of the same
	 * type into result.
	 */
	public static void convertUnits(double[] values, int count, Unit from, Unit to, double[] result) {
		double factor = from.getConversionFactor(to);
		for (int i = 0; i < count; i++)
			result[i] = values[i] * factor;
	}

	/**
	 * An angular unit; its names come from the well known ID.
	 */
	static final class AngularUnit extends Unit {
		private static final long serialVersionUID = 1L;

		AngularUnit(int wkid) {
			mWKID = wkid;
			mID = wkid;
			mName = ANGULAR_NAMES[wkid - 9101];
			mDisplayName = mName;
			mPluralDisplayName = mName + "s";
			mAbbreviation = ANGULAR_ABBREVIATIONS[wkid - 9101];
		}

		@Override
		public String getName() {
			return mName;
		}

		@Override
		public String getDisplayName() {
			return mDisplayName;
		}

		@Override
		public String getPluralDisplayName() {
			return mPluralDisplayName;
		}

		@Override
		public String getAbbreviation() {
			return mAbbreviation;
		}

		@Override
		public int getID() {
			return mID;
		}

		@Override
		public UnitType getUnitType() {
			return UnitType.ANGULAR;
		}

		@Override
		public double getConversionFactor(Unit destUnit) {
			if (destUnit.getUnitType() != UnitType.ANGULAR)
				throw new GeometryException("invalid_call");
			return getUnitToBaseFactor() / destUnit.getUnitToBaseFactor();
		}
	}
}
