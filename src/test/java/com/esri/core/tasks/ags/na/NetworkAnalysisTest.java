/*
 * Tests routing, closest facility and service area solves on the Streets network of a RestServer
 * over stubs/data. Small helpers build named stops, compare result geometry through its bounding
 * envelope, and read back direction texts and stop sequences. Each test first takes the task's
 * default parameters, so every value it leaves unset comes from the service. It then sets only
 * what its case needs and checks times, lengths, envelopes and the returned features.
 */
package com.esri.core.tasks.ags.na;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubserver.RestServer;

/**
 * Route, closest facility and service area through the public tasks, against the stand-in
 * server's street grid (stubs/data/network.json): streets 1000 m apart, Second Street at 60 km/h
 * (1 min/km), the others at 30 km/h (2 min/km); impedance Time by default.
 */
public class NetworkAnalysisTest {

	static RestServer server;
	static String url;

	@BeforeClass
	public static void start() throws Exception {
		server = new RestServer(0, new File("stubs/data"));
		url = server.getRestUrl() + "/services/Streets/NAServer/";
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	/**
	 * The name given here comes back as the Name attribute of returned stops, which is what
	 * sequence matches on.
	 */
	static StopGraphic stop(String name, double x, double y) {
		StopGraphic stop = new StopGraphic(new Point(x, y));
		stop.setName(name);
		return stop;
	}

	static NAFeaturesAsFeature features(StopGraphic... stops) {
		NAFeaturesAsFeature features = new NAFeaturesAsFeature();
		features.setFeatures(stops);
		return features;
	}

	/**
	 * queryEnvelope fills the empty Envelope passed to it with the geometry's bounds, so
	 * assertions depend only on the extent and not on vertex order.
	 */
	static Envelope envelope(Geometry geometry) {
		Envelope envelope = new Envelope();
		geometry.queryEnvelope(envelope);
		return envelope;
	}

	static void assertEnvelope(double xmin, double ymin, double xmax, double ymax, Geometry geometry) {
		Envelope envelope = envelope(geometry);
		assertEquals(xmin, envelope.getXMin(), 1e-6);
		assertEquals(ymin, envelope.getYMin(), 1e-6);
		assertEquals(xmax, envelope.getXMax(), 1e-6);
		assertEquals(ymax, envelope.getYMax(), 1e-6);
	}

	static List<String> texts(Route route) {
		List<String> texts = new ArrayList<String>();
		for (RoutingDirection direction : route.getRoutingDirections()) {
			texts.add(direction.getText());
		}
		return texts;
	}

	/**
	 * Returns the Sequence of the first returned stop whose Name matches. It throws AssertionError
	 * when no stop matches, so a missing stop fails the test instead of yielding a default.
	 */
	static int sequence(FeatureSet stops, String name) {
		for (Graphic stop : stops.getGraphics()) {
			if (name.equals(stop.getAttributeValue("Name"))) {
				return ((Integer) stop.getAttributeValue("Sequence")).intValue();
			}
		}
		throw new AssertionError(name + " not returned");
	}

	@Test
	public void routeFollowsTheQuickestStreetsWithDirectionsAndStops() throws Exception {
		RoutingTask task = new RoutingTask(url + "Route");
		// The defaults are checked before the stops are set, so these values come from the
		// service, not from this test.
		RoutingTaskParameters parameters = task.getDefaultParameters();
		assertEquals("Time", parameters.getImpedanceAttributeName());
		assertEquals(DirectionsLengthUnit.KILOMETERS, parameters.getDirectionsLengthUnit());
		parameters.setStops(features(stop("Depot", 100, 0), stop("School", 3000, 1900)));
		parameters.setReturnStops(true);

		RoutingResult result = task.solve(parameters);

		Route route = result.getRoutes().get(0);
		assertEquals("Depot - School", route.getRouteName());
		// The quickest path takes 7.0 min: 100 m west on First Street at 2 min/km (0.2), then 1000
		// m up A Avenue (2.0), 3000 m on Second Street at 1 min/km (3.0), and 900 m on D Avenue
		// (1.8). That is 5.0 km in all.
		assertEquals(7.0, route.getTotalTime(), 1e-9);
		assertEquals(5.0, route.getTotalLength(), 1e-9);
		// getTotalLength gives kilometres, the default directions unit, while the Total_Length
		// attribute holds the same 5.0 km as 5000 m.
		assertEquals(5000.0, (Double) route.getRoute().getAttributeValue("Total_Length"), 1e-9);
		assertEnvelope(0, 0, 3000, 1900, route.getRoute().getGeometry());
		assertEquals(List.of("Start at Depot", "Go west on First Street", "Turn right onto A Avenue",
				"Turn right onto Second Street", "Turn left onto D Avenue", "Finish at School"), texts(route));
		// Index 0 is "Start at Depot", so index 3 is the Second Street leg: 3 km at 1 min/km. Its
		// envelope has zero height because the street runs along y = 1000.
		RoutingDirection second = route.getRoutingDirections().get(3);
		assertEquals(RoutingManeuver.TURN_RIGHT, second.getManeuver());
		assertEquals(3.0, second.getLength(), 1e-9);
		assertEquals(3.0, second.getTime(), 1e-9);
		assertEnvelope(0, 1000, 3000, 1000, second.getGeometry());
		// Sequence counts from 1, so the second stop, School, is 2.
		assertEquals(2, sequence(result.getStops(), "School"));
	}

	@Test
	public void routeAsyncTakesStopsFromALayerAndDetoursAroundABarrier() throws Exception {
		RoutingTask task = new RoutingTask(url + "Route");
		RoutingTaskParameters parameters = task.getDefaultParameters();
		// The stops are not sent as features here. They come from the service's Stops layer,
		// filtered by the where clause, and this case expects Bakery and School.
		parameters.setStops(new NAFeaturesAsLayer("Stops", "Kind = 'delivery'"));
		parameters.setPointBarriers(features(stop("Roadworks", 2500, 2000)));
		parameters.setReturnPointBarriers(true);
		// The one-element array lets the anonymous listener hand back its result. onError only
		// releases the latch, so an error leaves result[0] null and the test fails at the
		// getRoutes call that follows.
		final RoutingResult[] result = new RoutingResult[1];
		final CountDownLatch done = new CountDownLatch(1);

		task.solveAsync(parameters, new CallbackListener<RoutingResult>() {
			@Override
			public void onCallback(RoutingResult value) {
				result[0] = value;
				done.countDown();
			}

			@Override
			public void onError(Throwable e) {
				done.countDown();
			}
		});

		// await returns false if neither callback has run within 20 seconds, which fails the test
		// instead of hanging.
		assertTrue(done.await(20, TimeUnit.SECONDS));
		Route route = result[0].getRoutes().get(0);
		// Third Street (3.2 min) is closed at the roadworks: down C Avenue, along Second Street
		assertEquals("Bakery - School", route.getRouteName());
		// Of the 3.8 min, 1.0 is on Second Street (1000 m at 1 min/km) and 1.8 is on D Avenue (900
		// m at 2 min/km). That leaves 1.0 min, or 500 m at 2 min/km, down C Avenue.
		assertEquals(3.8, route.getTotalTime(), 1e-9);
		assertEnvelope(2000, 1000, 3000, 1900, route.getRoute().getGeometry());
		// setReturnPointBarriers(true) is what makes the single barrier appear in the result.
		assertEquals(1, result[0].getPointBarriers().getGraphics().length);
	}

	@Test
	public void unlocatedStopFailsTheSolveOrIsIgnoredAsTheParametersSay() throws Exception {
		RoutingTask task = new RoutingTask(url + "Route");
		RoutingTaskParameters parameters = task.getDefaultParameters();
		// Nowhere at (9000, 9000) lies outside the street grid, so the solver cannot place it on
		// any street.
		parameters.setStops(features(stop("Depot", 100, 0), stop("Nowhere", 9000, 9000), stop("School", 3000, 1900)));
		parameters.setReturnStops(true);
		// With FALSE, one unlocated stop fails the whole solve, and the error message names both
		// the stop and its class.
		parameters.setIgnoreInvalidLocations(Boolean.FALSE);
		try {
			task.solve(parameters);
			fail("an unlocated stop was accepted");
		} catch (EsriServiceException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("\"Nowhere\" in \"Stops\" is unlocated"));
		}

		// With TRUE, the same stops solve as if Nowhere were absent: Depot to School takes 7.0
		// min, School keeps sequence 2, and one message reports the skipped stop.
		parameters.setIgnoreInvalidLocations(Boolean.TRUE);
		RoutingResult result = task.solve(parameters);

		assertEquals(7.0, result.getRoutes().get(0).getTotalTime(), 1e-9);
		assertEquals(1, result.getMessages().size());
		assertEquals(2, sequence(result.getStops(), "School"));
		for (Graphic stop : result.getStops().getGraphics()) {
			// Status is 1 for the unlocated stop and 0 for every located one.
			assertEquals("Nowhere".equals(stop.getAttributeValue("Name")) ? 1 : 0, stop.getAttributeValue("Status"));
		}
	}

	@Test
	public void findBestSequenceReordersTheStopsBetweenTheFirstAndTheLast() throws Exception {
		RoutingTask task = new RoutingTask(url + "Route");
		RoutingTaskParameters parameters = task.getDefaultParameters();
		// All four stops lie on First Street (y = 0). Only the middle two, E and M, may be
		// reordered, because the first and last stops stay fixed.
		parameters.setStops(features(stop("W", 100, 0), stop("E", 2900, 0), stop("M", 1000, 0), stop("Last", 2000, 0)));
		parameters.setReturnStops(true);
		// Directions are turned off because only the stop order and the Total_Time attribute are
		// checked.
		parameters.setReturnDirections(false);
		parameters.setFindBestSequence(Boolean.TRUE);

		RoutingResult result = task.solve(parameters);

		FeatureSet stops = result.getStops();
		assertEquals(List.of(1, 2, 3, 4), List.of(sequence(stops, "W"), sequence(stops, "M"), sequence(stops, "E"),
				sequence(stops, "Last")));
		// 900 + 1900 + 900 m on First Street at 2 min/km, instead of 2800 + 1900 + 1000 m
		assertEquals(7.4, (Double) result.getRoutes().get(0).getRoute().getAttributeValue("Total_Time"), 1e-9);
	}

	@Test
	public void closestFacilityIsTheQuickestToReachNotTheNearest() throws Exception {
		ClosestFacilityTask task = new ClosestFacilityTask(url + "ClosestFacility");
		ClosestFacilityTaskParameters parameters = task.getDefaultParameters();
		// The default of one target facility is why exactly one route comes back, even though
		// three facilities are loaded.
		assertEquals(Integer.valueOf(1), parameters.getDefaultTargetFacilityCount());
		assertEquals(NATravelDirection.TO_FACILITY, parameters.getTravelDirection());
		// The facilities come from the service's Facilities layer; setReturnFacilities(true)
		// returns all three of them.
		parameters.setFacilities(new NAFeaturesAsLayer("Facilities"));
		parameters.setIncidents(features(stop("Crossing", 1000, 1000)));
		parameters.setReturnDirections(true);
		parameters.setReturnFacilities(true);

		ClosestFacilityResult result = task.solve(parameters);

		// North is 950 m away at 2 min/km, East 1800 m along Second Street at 1 min/km
		assertEquals(1, result.getRoutes().size());
		Route route = result.getRoutes().get(0);
		assertEquals("Crossing - Fire Station East", route.getRouteName());
		// East's 1800 m at 1 min/km takes 1.8 min, while North's 950 m at 2 min/km would take 1.9
		// min. The farther station therefore wins.
		assertEquals(1.8, route.getTotalTime(), 1e-9);
		assertEquals(2, route.getRoute().getAttributeValue("FacilityID"));
		assertEquals(List.of("Start at Crossing", "Go east on Second Street", "Finish at Fire Station East"),
				texts(route));
		assertEquals(3, result.getFacilities().getGraphics().length);
	}

	@Test
	public void serviceAreaPolygonsAndLinesCoverWhatEachBreakReaches() throws Exception {
		ServiceAreaTask task = new ServiceAreaTask(url + "ServiceArea");
		ServiceAreaTaskParameters parameters = task.getDefaultParameters();
		// The service defaults to two breaks: 1.0 and 2.0 minutes, the values checked below as
		// ToBreak and the farthest cumulative time.
		assertEquals(2, parameters.getDefaultBreaks().length);
		parameters.setFacilities(features(stop("Hub", 1000, 1000)));
		// TRUE_SHAPE asks for service area lines as well; their ToCumul_Time attributes are read
		// below.
		parameters.setOutputLines(NAOutputLine.TRUE_SHAPE);

		ServiceAreaResult result = task.solve(parameters);

		Graphic[] polygons = result.getServiceAreaPolygons().getGraphics();
		assertEquals(2, polygons.length);
		// 1 min: 1000 m each way on Second Street, 500 m on B Avenue; 2 min: Second Street to its
		// end, B Avenue to both ends; each 100 m around the streets reached
		assertEquals(1.0, polygons[0].getAttributeValue("ToBreak"));
		// Hub is at (1000, 1000). In 1 min, Second Street reaches x 0..2000 and B Avenue reaches y
		// 500..1500 (500 m at 2 min/km). Adding the 100 m margin gives -100..2100 by 400..1600.
		assertEnvelope(-100, 400, 2100, 1600, polygons[0].getGeometry());
		assertEnvelope(-100, -100, 3100, 2100, polygons[1].getGeometry());
		double farthest = 0;
		for (Graphic line : result.getServiceAreaPolylines().getGraphics()) {
			farthest = Math.max(farthest, (Double) line.getAttributeValue("ToCumul_Time"));
		}
		// The largest ToCumul_Time across all lines equals the outer break of 2.0 min, so no line
		// reaches past it.
		assertEquals(2.0, farthest, 1e-9);
	}

	@Test
	public void breakThatReachesNothingGivesNoPolygonButAWarning() throws Exception {
		ServiceAreaTask task = new ServiceAreaTask(url + "ServiceArea");
		ServiceAreaTaskParameters parameters = task.getDefaultParameters();
		parameters.setFacilities(features(stop("Hub", 1000, 1000)));
		// A 0.0 break reaches nothing. It yields no polygon, so the single polygon returned
		// belongs to the 1.0 break, and the messages describe the empty break.
		parameters.setDefaultBreaks(new Double[] { 0.0, 1.0 });

		ServiceAreaResult result = task.solve(parameters);

		Graphic[] polygons = result.getServiceAreaPolygons().getGraphics();
		assertEquals(1, polygons.length);
		assertEquals(1.0, polygons[0].getAttributeValue("ToBreak"));
		assertNotNull(result.getMessages().get(0).getDescription());
	}
}
