/*
 * Checks the geometry engine's conversions and builders: JSON reading and writing, the
 * little-endian shape byte record, envelope arithmetic, path building and unit conversion. read()
 * parses JSON through a Jackson parser into a geometry with its spatial reference, and write()
 * serializes one without a reference. Most tests compare the exact text written, so number
 * formatting (1.0 rather than 1) and key order are part of what is checked.
 */
package com.esri.core.geometry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.codehaus.jackson.JsonFactory;
import org.junit.Test;

public class GeometryEngineTest {
	/**
	 * Two triangle rings, each closed by repeating its first point; the shape test derives its
	 * byte count and point list from this value.
	 */
	private static final String POLYGON = "{\"rings\":[[[0.0,0.0],[0.0,2.0],[3.0,2.0],[0.0,0.0]],[[5.0,5.0],[5.0,6.0],[6.0,5.0],[5.0,5.0]]]}";

	private static MapGeometry read(String json) throws Exception {
		return GeometryEngine.jsonToGeometry(new JsonFactory().createJsonParser(json));
	}

	private static String write(Geometry geometry) {
		return GeometryEngine.geometryToJson(null, geometry);
	}

	@Test
	public void jsonRoundTripsEachType() throws Exception {
		String[] jsons = { "{\"x\":1.5,\"y\":-2.0,\"z\":3.0,\"spatialReference\":{\"wkid\":4326}}", "{\"x\":null,\"y\":null}",
				"{\"points\":[[1.0,2.0],[3.0,4.0]]}", "{\"paths\":[[[0.0,0.0],[1.0,1.0]],[[2.0,2.0],[3.0,1.0],[4.0,2.0]]]}", POLYGON,
				"{\"xmin\":1.0,\"ymin\":2.0,\"xmax\":3.0,\"ymax\":4.0,\"spatialReference\":{\"wkid\":102100}}" };
		for (String json : jsons) {
			MapGeometry geometry = read(json);
			// Writing back with the reference that was read reproduces the input exactly, the
			// spatialReference key appearing only where it was given and an empty point writing
			// null coordinates.
			assertEquals(json, GeometryEngine.geometryToJson(geometry.getSpatialReference(), geometry.getGeometry()));
		}
		// Other keys are skipped, values after y (z, m) in coordinate arrays are dropped, open rings are closed.
		assertEquals("{\"paths\":[[[1.0,2.0],[3.0,4.0]]]}", write(read("{\"hasM\":true,\"paths\":[[[1,2,7],[3,4,8]]]}").getGeometry()));
		assertEquals("{\"rings\":[[[0.0,0.0],[1.0,0.0],[1.0,1.0],[0.0,0.0]]]}", write(read("{\"rings\":[[[0,0],[1,0],[1,1]]]}").getGeometry()));
		// The JSON literal null yields null, while truncated JSON throws GeometryException.
		assertNull(read("null"));
		try {
			read("{\"x\":1,");
			fail();
		} catch (GeometryException expected) {
		}
	}

	@Test
	public void shapeRoundTripsEachType() throws Exception {
		String[] jsons = { "{\"x\":1.5,\"y\":-2.0}", "{\"x\":null,\"y\":null}", "{\"points\":[[1.0,2.0],[3.0,4.0]]}",
				"{\"paths\":[[[0.0,0.0],[1.0,1.0]],[[2.0,2.0],[3.0,1.0],[4.0,2.0]]]}", POLYGON, "{\"rings\":[]}" };
		for (String json : jsons) {
			// UNKNOWN lets the record's own type code decide the geometry; an empty polygon round
			// trips as well.
			byte[] shape = GeometryEngine.geometryToEsriShape(read(json).getGeometry());
			assertEquals(json, write(GeometryEngine.geometryFromEsriShape(shape, Geometry.Type.UNKNOWN)));
		}
		byte[] envelope = GeometryEngine.geometryToEsriShape(new Envelope(1, 2, 3, 4));
		// The envelope comes back as a closed five-point polygon ring running from (xmin, ymin) up
		// to ymax first, even though ENVELOPE was asked for.
		assertEquals("{\"rings\":[[[1.0,2.0],[1.0,4.0],[3.0,4.0],[3.0,2.0],[1.0,2.0]]]}",
				write(GeometryEngine.geometryFromEsriShape(envelope, Geometry.Type.ENVELOPE)));
		// An all-zero four-byte record yields null, while one whose leading int is 31 throws.
		assertNull(GeometryEngine.geometryFromEsriShape(new byte[4], Geometry.Type.UNKNOWN));
		try {
			GeometryEngine.geometryFromEsriShape(new byte[] { 31, 0, 0, 0 }, Geometry.Type.UNKNOWN);
			fail();
		} catch (GeometryException expected) {
		}
	}

	@Test
	public void polygonShapeIsAClosedLittleEndianRecord() throws Exception {
		ByteBuffer shape = ByteBuffer.wrap(GeometryEngine.geometryToEsriShape(read(POLYGON).getGeometry())).order(ByteOrder.LITTLE_ENDIAN);
		// Header of 44 bytes (int type, four box doubles, part count, point count), one 4-byte
		// start index for each of 2 parts, and 16 bytes for each of 8 points: 44 + 8 + 128 = 180.
		assertEquals(44 + 2 * 4 + 8 * 16, shape.capacity());
		assertArrayEquals(new int[] { 5 }, new int[] { shape.getInt() });
		double[] box = { shape.getDouble(), shape.getDouble(), shape.getDouble(), shape.getDouble() };
		assertArrayEquals(new double[] { 0, 0, 6, 6 }, box, 0);
		// Two parts, eight points, parts starting at 0 and 4: each ring keeps its closing point,
		// so it holds four points.
		assertArrayEquals(new int[] { 2, 8, 0, 4 }, new int[] { shape.getInt(), shape.getInt(), shape.getInt(), shape.getInt() });
		double[] points = new double[16];
		// The double view starts at the position after the header and keeps the little-endian
		// order set on the buffer.
		shape.asDoubleBuffer().get(points);
		assertArrayEquals(new double[] { 0, 0, 0, 2, 3, 2, 0, 0, 5, 5, 5, 6, 6, 5, 5, 5 }, points, 0);
	}

	@Test
	public void envelopeRules() {
		Envelope envelope = new Envelope(0, 0, 4, 2);
		assertEquals("{\"x\":2.0,\"y\":1.0}", write(envelope.getCenter()));
		// inflate(1, 1) widens (0,0,4,2) to (-1,-1,5,3) and offset(1, -1) moves it to (0,-2,6,2);
		// contains counts the boundary corner (0,-2).
		envelope.inflate(1, 1);
		envelope.offset(1, -1);
		assertEquals(new Envelope(0, -2, 6, 2), envelope);
		assertTrue(envelope.contains(new Point(0, -2)));
		assertFalse(envelope.contains(new Point(7, 0)));
		// Shrinking by 4 on each side turns x 0..6 into 4..2, so the envelope becomes empty, its
		// center is empty and it contains no point.
		envelope.inflate(-4, 0);
		assertTrue(envelope.isEmpty());
		assertTrue(envelope.getCenter().isEmpty());
		assertFalse(envelope.contains(new Point(0, 0)));
		assertTrue(new Envelope().isEmpty());
	}

	@Test
	public void pathBuilding() throws Exception {
		Polyline line = new Polyline();
		try {
			// lineTo with no path started throws, as there is nothing to extend.
			line.lineTo(1, 1);
			fail();
		} catch (GeometryException expected) {
		}
		line.startPath(new Point(0, 0));
		line.lineTo(1, 1);
		line.startPath(5, 5);
		line.lineTo(new Point(6, 4));
		assertEquals("{\"paths\":[[[0.0,0.0],[1.0,1.0]],[[5.0,5.0],[6.0,4.0]]]}", write(line));
		Envelope extent = new Envelope();
		line.queryEnvelope(extent);
		// The extent covers both paths: x from 0 to 6, y from 0 to 5.
		assertEquals(new Envelope(0, 0, 6, 5), extent);

		Polygon polygon = new Polygon();
		// The first ring is closed by returning to (0,0) by hand, the second by closeAllPaths;
		// equality with POLYGON shows both end up alike.
		polygon.startPath(0, 0);
		polygon.lineTo(0, 2);
		polygon.lineTo(3, 2);
		polygon.lineTo(0, 0);
		polygon.startPath(5, 5);
		polygon.lineTo(5, 6);
		polygon.lineTo(6, 5);
		polygon.closeAllPaths();
		assertEquals(read(POLYGON).getGeometry(), polygon);
		// A shape round trip turns an envelope into a polygon, so it no longer equals the original
		// envelope.
		assertNotEquals(new Envelope(0, 0, 1, 1), GeometryEngine.geometryFromEsriShape(
				GeometryEngine.geometryToEsriShape(new Envelope(0, 0, 1, 1)), Geometry.Type.UNKNOWN));
	}

	@Test
	public void unitConversion() {
		assertEquals(Unit.UnitType.ANGULAR, Unit.create(9102).getUnitType());
		// Converting π between the two angular codes gives 180, one foot is 0.3048 meters, and a
		// factor between linear and angular units throws.
		assertEquals(180, Unit.convertUnits(Math.PI, Unit.create(9101), Unit.create(9102)), 1e-9);
		assertEquals(0.3048, Unit.convertUnits(1, Unit.create(LinearUnit.Code.FOOT), Unit.create(LinearUnit.Code.METER)), 1e-12);
		try {
			Unit.create(LinearUnit.Code.METER).getConversionFactor(Unit.create(9102));
			fail();
		} catch (GeometryException expected) {
		}
	}
}
