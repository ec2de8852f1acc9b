/*
 * Checks GeometryUtils.fromCompressedGeometry on a two-point path and on an empty string, which
 * gives null. Each later difference adds to the one before, so 48+10 and -31+10, divided by the
 * scale 10, give the second vertex 5.8, -2.1.
 */
package com.esri.core.internal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.esri.core.geometry.GeometryEngine;

public class GeometryUtilsTest {
	@Test
	public void decodesCompressedGeometry() {
		// Scale 10 ("a"), then x/y differences: (48, -31) and (10, 10).
		assertEquals("{\"paths\":[[[4.8,-3.1],[5.8,-2.1]]]}",
				GeometryEngine.geometryToJson(null, GeometryUtils.fromCompressedGeometry("+a+1g-v+a+a")));
		assertNull(GeometryUtils.fromCompressedGeometry(""));
	}
}
