package com.esri.core.geometry;

/**
 * Stand-in for the engine library's linear unit calls (see stubs/runtimecore/GlueGenerator.java):
 * names, abbreviations and ids of the common linear units, from a small table keyed by wkid.
 */
class LinearUnitStandIn {

	/** wkid, name, display name, plural display name, abbreviation. */
	private static final String[][] UNITS = {
			{ "9001", "Meter", "Meter", "Meters", "m" },
			{ "9002", "Foot", "Foot", "Feet", "ft" },
			{ "9003", "Foot_US", "US Survey Foot", "US Survey Feet", "ftUS" },
			{ "9030", "Nautical_Mile", "Nautical Mile", "Nautical Miles", "nm" },
			{ "9035", "Mile_US", "US Survey Mile", "US Survey Miles", "miUS" },
			{ "9036", "Kilometer", "Kilometer", "Kilometers", "km" },
			{ "9093", "Statute_Mile", "Statute Mile", "Statute Miles", "mi" },
			{ "9096", "Yard", "Yard", "Yards", "yd" },
			{ "109005", "Decimeter", "Decimeter", "Decimeters", "dm" },
			{ "109006", "Centimeter", "Centimeter", "Centimeters", "cm" },
			{ "109007", "Millimeter", "Millimeter", "Millimeters", "mm" },
			{ "109008", "Inch", "Inch", "Inches", "in" } };

	private static String field(int wkid, int index) {
		for (String[] unit : UNITS) {
			if (unit[0].equals(String.valueOf(wkid))) {
				return unit[index];
			}
		}
		return null;
	}

	static String nativeGetName(Class<?> c, int wkid) {
		return field(wkid, 1);
	}

	static String nativeGetDisplayName(Class<?> c, int wkid) {
		return field(wkid, 2);
	}

	static String nativeGetPluralDisplayName(Class<?> c, int wkid) {
		return field(wkid, 3);
	}

	static String nativeGetAbbreviation(Class<?> c, int wkid) {
		return field(wkid, 4);
	}

	static int nativeGetID(Class<?> c, int wkid) {
		return field(wkid, 0) != null ? wkid : -1;
	}

	static boolean nativeEquals(Class<?> c, int wkid1, int wkid2) {
		return wkid1 == wkid2;
	}
}
