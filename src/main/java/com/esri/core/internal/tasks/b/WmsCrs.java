package com.esri.core.internal.tasks.b;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

import java.util.List;
import java.util.Set;

/**
 * A coordinate reference system name with its extent.
 */
public class WmsCrs {

	public static String CRS_84 = "CRS:84";
	public static String EPSG_4326 = "EPSG:4326";
	public static String EPSG_102100 = "EPSG:102100";
	public static String EPSG_3857 = "EPSG:3857";

	/**
	 * EPSG code ranges whose axis order is latitude/longitude in WMS 1.3.0.
	 */
	private static int[][] epsgRanges = { { 4001, 4999 }, { 2044, 2045 }, { 2081, 2083 }, { 2085, 2086 },
			{ 2093, 2093 }, { 2096, 2098 }, { 2105, 2132 }, { 2169, 2170 }, { 2176, 2180 }, { 2193, 2193 },
			{ 2200, 2200 }, { 2206, 2212 }, { 2319, 2319 }, { 2320, 2462 }, { 2523, 2549 }, { 2551, 2735 },
			{ 2738, 2758 }, { 2935, 2941 }, { 2953, 2953 }, { 3006, 3030 }, { 3034, 3035 }, { 3058, 3059 },
			{ 3068, 3068 }, { 3114, 3118 }, { 3126, 3138 }, { 3300, 3301 }, { 3328, 3335 }, { 3346, 3346 },
			{ 3350, 3352 }, { 3366, 3366 }, { 3416, 3416 }, { 20004, 20032 }, { 20064, 20092 }, { 21413, 21423 },
			{ 21473, 21483 }, { 21896, 21899 }, { 22171, 22177 }, { 22181, 22187 }, { 22191, 22197 },
			{ 25884, 25884 }, { 27205, 27232 }, { 27391, 27398 }, { 27492, 27492 }, { 28402, 28432 },
			{ 28462, 28492 }, { 30161, 30179 }, { 30800, 30800 }, { 31251, 31259 }, { 31275, 31279 },
			{ 31281, 31290 }, { 31466, 31700 }, { 3038, 3051 }, };

	/**
	 * Pairs of a CRS code and the EPSG code it stands for.
	 */
	private static int[] crsAliases = { 84, 4326, 83, 4269, 27, 4267 };

	String srs;

	Envelope envelope;

	public Envelope getEnvelope() {
		return envelope;
	}

	public void setEnvelope(Envelope ext) {
		this.envelope = ext;
	}

	public String getSrs() {
		return srs;
	}

	public void setSrs(String srs) {
		this.srs = srs;
	}

	/**
	 * Returns -1 for null, for a prefix other than EPSG: or CRS: (matched case-insensitively after
	 * trim), for digits that don't parse, or for an unknown CRS code. Parse errors are printed,
	 * not thrown.
	 */
	public static int parseEpsgCode(String srsName) {
		int code = -1;
		if (srsName != null) {
			srsName = srsName.trim();
			if (srsName.toUpperCase().startsWith("EPSG:")) {
				try {
					code = Integer.parseInt(srsName.substring(5));
					if (code == 900913) {
						code = 3857;
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			} else if (srsName.toUpperCase().startsWith("CRS:")) {
				try {
					int crsCode = Integer.valueOf(srsName.substring(4));

					// crsAliases is a flat list of pairs, with the CRS code at the even index and
					// the EPSG code at the odd one, so CRS:83 yields 4269.
					for (int crsAliasIdx = 0; crsAliasIdx < crsAliases.length / 2; crsAliasIdx++) {
						if (crsCode == crsAliases[2 * crsAliasIdx]) {
							code = crsAliases[2 * crsAliasIdx + 1];
							break;
						}
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}

		}
		return code;
	}

	/**
	 * Given a Spatial reference and a list of Coordinate reference strings,
	 * returns the best match coordinate reference string.
	 * 
	 * @param sr
	 *            The spatial reference.
	 * @param crsList
	 *            A list of coordinate reference strings.
	 * @return The best match coordinate reference string.
	 */
	public static String getSrsName(SpatialReference sr, List<String> crsList) {
		// With no list, the ID is used unchecked. 3857 is matched by latest ID and the others by
		// ID. The 3857 names are tried in the order shown, falling back to EPSG:102113 even when
		// the list lacks it. CRS: names are preferred because isLatLonAxisOrder treats them as
		// x-first, so no flip is needed.
		final String srName;
		if (sr == null) {
			return null;
		}
		if (crsList == null) {
			srName = "EPSG:" + sr.getID();
			return srName;
		}
		if (sr.getLatestID() == 3857) {
			if (crsList.contains("EPSG:3857")) {
				srName = "EPSG:3857";
			} else if (crsList.contains("EPSG:3785")) {
				srName = "EPSG:3785";
			} else if (crsList.contains("EPSG:102100")) {
				srName = "EPSG:102100";
			} else { // "EPSG:102113"
				srName = "EPSG:102113";
			}
		} else if (sr.getID() == 4326) {
			if (crsList.contains("CRS:84")) {
				srName = "CRS:84";
			} else
				srName = "EPSG:4326";
		} else if (sr.getID() == 4269) {
			if (crsList.contains("CRS:83")) {
				srName = "CRS:83";
			} else
				srName = "EPSG:4269";
		} else if (sr.getID() == 4267) {
			if (crsList.contains("CRS:27")) {
				srName = "CRS:27";
			} else
				srName = "EPSG:4267";
		} else {
			srName = "EPSG:" + sr.getID();
		}
		return srName;
	}

	/**
	 * Returns TRUE if a CRS has reversed axis in version 1.3.0.
	 * 
	 * @param version
	 *            A WMS service protocol specification.
	 * @param crsName
	 *            A Coordinate Reference System name.
	 * @return TRUE if the BBOX axis order is latitude/longitude
	 */
	public static boolean isLatLonAxisOrder(String version, String crsName) {
		if ("1.3.0".equals(version)) {
			// Only 1.3.0 can flip, and the length is checked before the trim. For example,
			// ("1.3.0","EPSG:4326") gives true, ("1.3.0","EPSG:3857") gives false, and
			// ("1.1.1","EPSG:4326") gives false.
			if (crsName != null && crsName.length() > 4) {
				crsName = crsName.trim();
				if (crsName.toUpperCase().startsWith("CRS:"))
					return false;
				else if (crsName.toUpperCase().startsWith("EPSG:")) {
					try {
						int epsgCode = Integer.valueOf(crsName.toUpperCase().substring(5));
						// Range bounds are inclusive and the whole table is scanned, so the pairs
						// need not be sorted.
						for (int i = 0; i < epsgRanges.length; i++)
							if (epsgCode >= epsgRanges[i][0] && epsgCode <= epsgRanges[i][1])
								return true;
						return false;
					} catch (NumberFormatException e) {
						return false;
					}
				}
			}
		}
		return false;
	}

	public static int[] toEpsgCodes(Set<String> crsList) {
		// Null or empty input gives null, not an empty array. Names that don't parse become -1, in
		// the set's iteration order.
		int[] result = null;

		if (crsList != null && crsList.size() > 0) {
			result = new int[crsList.size()];
			int idx = 0;

			for (String str : crsList) {
				result[idx++] = WmsCrs.parseEpsgCode(str);
			}
		}
		return result;
	}

	/**
	 * Swaps the axes into a new envelope and leaves the input untouched. For example, x -10..10, y
	 * 40..50 becomes x 40..50, y -10..10.
	 */
	public static Envelope flipEnvelope(Envelope envelope) {
		if (envelope == null) {
			return null;
		}
		Envelope result = new Envelope();
		result.setXMax(envelope.getYMax());
		result.setYMax(envelope.getXMax());
		result.setXMin(envelope.getYMin());
		result.setYMin(envelope.getXMin());
		return result;
	}

}
