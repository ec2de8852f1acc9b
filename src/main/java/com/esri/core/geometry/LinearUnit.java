/*
 * Describes a linear measurement unit identified by a WKID code. It resolves its name, display
 * names, abbreviation and ID lazily through native lookups keyed by that code, and caches each
 * result on first request. Conversions scale values by the unit-to-base factor inherited from
 * Unit: convertToMeters multiplies by it, convertFromMeters divides by it, and getConversionFactor
 * divides this unit's factor by another linear unit's. Equality is passed to a native comparison
 * of the two WKIDs.
 */
package com.esri.core.geometry;

/**
 * 	Represents a linear unit of measurement.
 *
 */
public class LinearUnit extends Unit {
	/**
	 *  Enumeration of the linear unit codes.
	 */
	public interface Code {
		/**
		 * The codes are sparse and fall in two ranges, 9001 to 9302 and 109002 to 109031, so code
		 * that maps or range-checks them must list each value rather than assume the codes are
		 * contiguous.
		 */
		public static final int METER = 9001;
		public static final int FOOT = 9002;
		public static final int FOOT_US = 9003;
		public static final int FOOT_CLARKE = 9005;
		public static final int FATHOM = 9014;
		public static final int NAUTICAL_MILE = 9030;
		public static final int METER_GERMAN = 9031;
		public static final int CHAIN_US = 9033;
		public static final int LINK_US = 9034;
		public static final int MILE_US = 9035;
		public static final int KILOMETER = 9036;
		public static final int YARD_CLARKE = 9037;
		public static final int CHAIN_CLARKE = 9038;
		public static final int LINK_CLARKE = 9039;
		public static final int YARD_SEARS = 9040;
		public static final int FOOT_SEARS = 9041;
		public static final int CHAIN_SEARS = 9042;
		public static final int LINK_SEARS = 9043;
		public static final int YARD_BENOIT_A = 9050;
		public static final int FOOT_BENOIT_A = 9051;
		public static final int CHAIN_BENOIT_A = 9052;
		public static final int LINK_BENOIT_A = 9053;
		public static final int YARD_BENOIT_B = 9060;
		public static final int FOOT_BENOIT_B = 9061;
		public static final int CHAIN_BENOIT_B = 9062;
		public static final int LINK_BENOIT_B = 9063;
		public static final int FOOT_1865 = 9070;
		public static final int FOOT_INDIAN = 9080;
		public static final int FOOT_INDIAN_1937 = 9081;
		public static final int FOOT_INDIAN_1962 = 9082;
		public static final int FOOT_INDIAN_1975 = 9083;
		public static final int YARD_INDIAN = 9084;
		public static final int YARD_INDIAN_1937 = 9085;
		public static final int YARD_INDIAN_1962 = 9086;
		public static final int YARD_INDIAN_1975 = 9087;
		public static final int MILE_STATUTE = 9093;
		public static final int FOOT_GOLD_COAST = 9094;
		public static final int FOOT_BRITISH_1936 = 9095;
		public static final int YARD = 9096;
		public static final int YARD_US = 109002;
		public static final int CHAIN = 9097;
		public static final int LINK = 9098;
		public static final int YARD_SEARS_1922_TRUNC = 9099;
		public static final int FOOT_SEARS_1922_TRUNC = 9300;
		public static final int CHAIN_SEARS_1922_TRUNC = 9301;
		public static final int LINK_SEARS_1922_TRUNC = 9302;
		public static final int DECIMETER = 109005;
		public static final int CENTIMETER = 109006;
		public static final int MILLIMETER = 109007;
		public static final int INCH = 109008;
		public static final int INCH_US = 109009;
		public static final int ROD = 109010;
		public static final int ROD_US = 109011;
		public static final int NAUTICAL_MILE_US = 109012;
		public static final int NAUTICAL_MILE_UK = 109013;
		public static final int KM50 = 109030;
		public static final int KM150 = 109031;

	}

	/**
	 * Only the code is stored and no lookup runs here, so every native call waits until a getter
	 * first needs its result.
	 */
	public LinearUnit(int WKID) {
		this.mWKID = WKID;
	}

	@Override
	public String getName() {
		// A null cache means the value has not been fetched yet; if the native lookup itself
		// returns null, the lookup runs again on every call.
		if (mName == null)
			mName = nativeGetName(mWKID);
		return mName;
	}

	@Override
	public String getDisplayName() {
		if (mDisplayName == null)
			mDisplayName = nativeGetDisplayName(mWKID);
		return mDisplayName;
	}

	@Override
	public String getPluralDisplayName() {
		// The plural display name is cached separately from the display name, so fetching one
		// never fills in the other.
		if (mPluralDisplayName == null)
			mPluralDisplayName = nativeGetPluralDisplayName(mWKID);
		return mPluralDisplayName;
	}

	@Override
	public String getAbbreviation() {
		if (mAbbreviation == null)
			mAbbreviation = nativeGetAbbreviation(mWKID);
		return mAbbreviation;
	}

	@Override
	public int getID() {
		// Here -1 is the not-yet-fetched marker, since an int field cannot be null; a native
		// result of -1 would be fetched again on each call.
		if (mID == -1)
			mID = nativeGetID(mWKID);
		return mID;
	}

	/**
	 *  Returns the conversion factor for converting between linear units.
	 *  
	 *  @param destUnit The linear unit to convert to.
	 *  
	 *  @return The quotient of this unit's and the destination unit's
	 *  {@link Unit#getUnitToBaseFactor} values.
	 *  @throws GeometryException if the destination unit is not linear.
	 */
	@Override
	public double getConversionFactor(Unit destUnit) {
		// The unit type is checked before any factor is read, so a mismatched unit never reaches
		// the division.
		if (destUnit.getUnitType() != UnitType.LINEAR) {
			throw new GeometryException("invalid_call");
		}

		// For example, a factor of 1000 for this unit and 1 for destUnit gives 1000, so a length
		// in this unit multiplied by the result is the same length in destUnit.
		return getUnitToBaseFactor() / destUnit.getUnitToBaseFactor();

	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;

		if (!(other instanceof LinearUnit))
			return false;

		LinearUnit linearUnit = (LinearUnit) other;
		// Two distinct objects can compare equal when the native comparison accepts their codes;
		// objects of other Unit subclasses never do.
		return nativeEquals(mWKID, linearUnit.mWKID);
	}

	@Override
	public UnitType getUnitType() {
		return UnitType.LINEAR;
	}

	public double convertFromMeters(double valueInMeters) {
		// This is the inverse of convertToMeters: with a factor of 2, a value of 10 becomes 5.
		return valueInMeters / this.getUnitToBaseFactor();
	}

	/**
	 * @deprecated  Use {@link #convertToMeters(double)} method. <br>
	 */
	@Deprecated
	public double toMeters(double value) {
		// Delegating keeps both methods giving the same result.
		return this.convertToMeters(value);
	}

	public double convertToMeters(double value) {
		// With a factor of 2, a value of 5 becomes 10.
		return value * this.getUnitToBaseFactor();
	}

	private static final long serialVersionUID = 1L;

	static native String nativeGetName(int wkid);

	static native String nativeGetDisplayName(int wkid);

	static native String nativeGetPluralDisplayName(int wkid);

	static native String nativeGetAbbreviation(int wkid);

	static native int nativeGetID(int wkid);

	static native boolean nativeEquals(int wkid1, int wkid2);
}
