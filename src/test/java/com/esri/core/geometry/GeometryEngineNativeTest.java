/*
 * Runs projection, buffering, overlay, relation, proximity, simplification, geodetic length,
 * spatial reference and military grid calls against the engine library, which the class setup
 * loads once before any test. Small builders make squares and two-point lines. area() measures a
 * result by writing it to JSON and summing the shoelace terms of each ring, and envelope() reads
 * its extent, so results are checked by numbers rather than by comparing shapes.
 */
package com.esri.core.geometry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.BeforeClass;
import org.junit.Test;

import com.esri.runtime.ArcGISRuntime;

/**
 * The geometry engine calls, run in the engine library that ArcGISRuntime.initialize() loads.
 */
public class GeometryEngineNativeTest {

	private static SpatialReference wgs84;
	private static SpatialReference webMercator;

	@BeforeClass
	public static void loadEngine() {
		// Must run before SpatialReference.create, and both references are static so every test
		// shares them.
		ArcGISRuntime.initialize();
		wgs84 = SpatialReference.create(4326);
		webMercator = SpatialReference.create(102100);
	}

	/** A clockwise square. */
	private static Polygon square(double x, double y, double size) {
		Polygon square = new Polygon();
		square.startPath(x, y);
		square.lineTo(x, y + size);
		square.lineTo(x + size, y + size);
		square.lineTo(x + size, y);
		square.closeAllPaths();
		return square;
	}

	private static Polyline line(double x1, double y1, double x2, double y2) {
		Polyline line = new Polyline();
		line.startPath(x1, y1);
		line.lineTo(x2, y2);
		return line;
	}

	/** The area of the rings, clockwise ones positive. */
	private static double area(Geometry polygon) throws Exception {
		// Example, square(0, 0, 2) whose ring is (0,0),(0,2),(2,2),(2,0),(0,0): the terms are 0,
		// 4, 4, 0, the sum is 8 and halving gives 4, while a ring of opposite direction subtracts.
		double area = 0;
		for (JsonNode ring : new ObjectMapper().readTree(GeometryEngine.geometryToJson(null, polygon)).get("rings")) {
			for (int i = 0; i + 1 < ring.size(); i++) {
				area += ring.get(i + 1).get(0).asDouble() * ring.get(i).get(1).asDouble() - ring.get(i).get(0).asDouble() * ring.get(i + 1).get(1).asDouble();
			}
		}
		return area / 2;
	}

	private static Envelope envelope(Geometry geometry) {
		Envelope envelope = new Envelope();
		geometry.queryEnvelope(envelope);
		return envelope;
	}

	@Test
	public void projectsPointsEnvelopesAndLinesToWebMercatorAndBack() {
		Point point = (Point) GeometryEngine.project(new Point(10, 50), wgs84, webMercator);
		assertEquals(1113194.908, point.getX(), 0.001);
		assertEquals(6446275.841, point.getY(), 0.001);
		Point back = (Point) GeometryEngine.project(point, webMercator, wgs84);
		assertEquals(10, back.getX(), 1e-9);
		assertEquals(50, back.getY(), 1e-9);

		Envelope envelope = (Envelope) GeometryEngine.project(new Envelope(-10, 0, 10, 50), wgs84, webMercator);
		assertArrayEquals(new double[] { -1113194.908, 0, 1113194.908, 6446275.841 },
				new double[] { envelope.getXMin(), envelope.getYMin(), envelope.getXMax(), envelope.getYMax() }, 0.001);
		Envelope line = envelope(GeometryEngine.project(GeometryEngine.project(line(-10, 0, 10, 50), wgs84, webMercator), webMercator, wgs84));
		assertArrayEquals(new double[] { -10, 0, 10, 50 }, new double[] { line.getXMin(), line.getYMin(), line.getXMax(), line.getYMax() }, 1e-9);
	}

	@Test
	public void bufferOfAPointIsACircleOfTheDistanceInTheGivenUnit() throws Exception {
		// The tolerance of 100 allows for the circle being drawn as a polygon; with no unit the
		// distance 100 is taken in the reference's own unit (meters here), and 0.1 kilometers
		// gives the same area.
		assertEquals(Math.PI * 100 * 100, area(GeometryEngine.buffer(new Point(0, 0), webMercator, 100, null)), 100);
		assertEquals(Math.PI * 100 * 100, area(GeometryEngine.buffer(new Point(0, 0), webMercator, 0.1, new LinearUnit(LinearUnit.Code.KILOMETER))), 100);
	}

	@Test
	public void unionDifferenceAndIntersectionOfTwoSquares() throws Exception {
		Polygon a = square(0, 0, 2);
		Polygon b = square(1, 1, 2);
		// The 2x2 squares overlap in the unit square [1,2]x[1,2], so the union is 4 + 4 - 1 = 7
		// even with a null in the array, the difference is 4 - 1 = 3 and the intersection starts
		// at x = 1.
		assertEquals(7, area(GeometryEngine.union(new Geometry[] { a, null, b }, null)), 1e-9);
		assertEquals(3, area(GeometryEngine.difference(a, b, null)), 1e-9);
		Geometry intersection = GeometryEngine.intersection(a, b, null);
		assertEquals(1, area(intersection), 1e-9);
		assertEquals(1, envelope(intersection).getXMin(), 1e-9);
	}

	@Test
	public void relationsAndDistance() {
		Polygon big = square(0, 0, 4);
		Polygon small = square(1, 1, 1);
		// Sharing only the edge x = 4 counts as touching, while a square strictly inside does not
		// touch; the line at y = 2 crosses the interior, the one at y = 5 passes above it, and the
		// gap from x = 4 to x = 7 gives distance 3.
		assertTrue(GeometryEngine.contains(big, small, null));
		assertFalse(GeometryEngine.contains(small, big, null));
		assertTrue(GeometryEngine.within(small, big, null));
		assertTrue(GeometryEngine.touches(big, square(4, 0, 1), null));
		assertFalse(GeometryEngine.touches(big, small, null));
		assertTrue(GeometryEngine.crosses(line(-1, 2, 5, 2), big, null));
		assertFalse(GeometryEngine.crosses(line(-1, 5, 5, 5), big, null));
		assertEquals(3, GeometryEngine.distance(big, square(7, 0, 1), null), 1e-9);
	}

	@Test
	public void nearestCoordinateAndVertex() {
		// vertices 0 (0,0), 1 (0,2), 2 (2,2), 3 (2,0)
		Proximity2DResult coordinate = GeometryEngine.getNearestCoordinate(square(0, 0, 2), new Point(3, 1), true);
		// (3, 1) projects onto the edge x = 2 at (2, 1) at distance 1; the expected vertex id 2 is
		// that of (2, 2), the first vertex of that edge.
		assertEquals(2, coordinate.getCoordinate().getX(), 1e-9);
		assertEquals(1, coordinate.getCoordinate().getY(), 1e-9);
		assertEquals(2, coordinate.m_vertexId);
		assertEquals(1, coordinate.m_distance, 1e-9);

		Proximity2DResult vertex = GeometryEngine.nearestVertex(square(0, 0, 2), new Point(3, 0.5));
		// From (3, 0.5) the closest vertex is (2, 0), id 3, at hypot(1, 0.5); within radius 1.5 of
		// (3, 1) only (2, 2) and (2, 0), each about 1.414 away, qualify, below the cap of 5.
		assertEquals(3, vertex.m_vertexId);
		assertEquals(Math.hypot(1, 0.5), vertex.m_distance, 1e-9);
		assertEquals(2, GeometryEngine.nearestVertices(square(0, 0, 2), new Point(3, 1), 1.5, 5).length);
	}

	@Test
	public void simplifySplitsASelfCrossingRing() throws Exception {
		Polygon bowTie = new Polygon();
		bowTie.startPath(0, 0);
		bowTie.lineTo(2, 2);
		bowTie.lineTo(2, 0);
		bowTie.lineTo(0, 2);
		bowTie.closeAllPaths();
		// The shoelace terms of the crossing ring are 0, 4, -4, 0, so its two unit-area lobes of
		// opposite direction cancel; simplify splits them into two rings that each count 1, giving
		// 2.
		assertEquals(0, area(bowTie), 1e-9);
		assertEquals(2, area(GeometryEngine.simplify(bowTie, null)), 1e-9);
	}

	@Test
	public void geodeticLengthIsMeasuredOnTheEllipsoid() {
		// one degree of the WGS 84 equator
		assertEquals(111319.491, GeometryEngine.geodeticLength(line(0, 0, 1, 0), wgs84, null), 0.001);
		// Measuring after projecting still follows the ellipsoid, so the answer is the same
		// 111319.491 meters, asked here in kilometers.
		Geometry projected = GeometryEngine.project(line(0, 0, 1, 0), wgs84, webMercator);
		assertEquals(111.319491, GeometryEngine.geodeticLength(projected, webMercator, new LinearUnit(LinearUnit.Code.KILOMETER)), 1e-6);
	}

	@Test
	public void spatialReferenceUnitTypeAndText() {
		assertEquals("Meter", webMercator.getUnit().getName());
		assertEquals(Unit.UnitType.ANGULAR, wgs84.getUnit().getUnitType());
		assertEquals(SpatialReference.Type.PROJECTED, webMercator.getCoordinateSystemType());
		assertEquals(4326, webMercator.getGCS().getID());
		assertTrue(webMercator.getText().startsWith("PROJCS["));
		// Parsing the reference's own text gives back its ID, so text and ID can stand for each
		// other.
		assertEquals(102100, SpatialReference.create(webMercator.getText()).getID());
		assertEquals(3857, webMercator.getLatestID());
	}

	@Test
	public void militaryGridRoundTrip() {
		// The output separates zone, square and digits with spaces, while fromMilitaryGrid accepts
		// an unspaced string with more digits; the round trip must agree to 1e-4 degrees.
		String[] grid = wgs84.toMilitaryGrid(3, 3, true, true, new Point[] { new Point(13.4, 52.5) });
		assertArrayEquals(new String[] { "33U UU 913 178" }, grid);
		Point back = wgs84.fromMilitaryGrid(new String[] { "33UUU9139017855" }, 0)[0];
		assertEquals(13.4, back.getX(), 1e-4);
		assertEquals(52.5, back.getY(), 1e-4);
	}
}
