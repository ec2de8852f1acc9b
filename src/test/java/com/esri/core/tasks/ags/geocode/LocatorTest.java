/*
 * Tests Locator against the Town geocode service on a local REST server: service info, address
 * candidates, batch geocoding, reverse geocoding, text find within an extent, and error delivery.
 * The single Locator built in start is shared by every test. Asynchronous calls are given a
 * Callback whose result or error method blocks until the locator calls back.
 */
package com.esri.core.tasks.ags.geocode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.io.EsriServiceException;
import com.esri.core.tasks.Callback;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubserver.RestServer;

public class LocatorTest {

	static RestServer server;
	static Locator locator;

	@BeforeClass
	public static void start() throws Exception {
		server = new RestServer(0, new File("stubs/data"));
		locator = new Locator(server.getRestUrl() + "/services/Town/GeocodeServer");
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	/**
	 * The keys match the service's address field names; a new mutable map is made each call so a
	 * test can add fields such as ObjectID.
	 */
	static Map<String, String> address(String street, String city) {
		Map<String, String> address = new HashMap<String, String>();
		address.put("Address", street);
		address.put("City", city);
		return address;
	}

	@Test
	public void serviceInfoListsTheAddressFields() throws Exception {
		LocatorServiceInfo info = locator.getInfo();

		assertEquals("Postal", info.getAddressFields().get(2).getName());
		assertEquals("SingleLine", info.getSingleLineAddressField().getName());
		assertEquals(4326, info.getSpatialReference().getID());
	}

	@Test
	public void candidatesAreScoredByTheWordsTheyHold() throws Throwable {
		Callback<List<LocatorGeocodeResult>> callback = new Callback<List<LocatorGeocodeResult>>();

		// Postal is asked for as an extra field, and output in 102100 projects the candidates to
		// Web Mercator.
		locator.addressToLocationsAsync(address("12 High Street", "Millbrook"), Arrays.asList("Postal"),
				SpatialReference.create(102100), callback);

		List<LocatorGeocodeResult> candidates = callback.result();
		// The full match scores 100 and a partial one 75, matching the test's claim that scores
		// follow the words each candidate holds.
		assertEquals(2, candidates.size());
		assertEquals("12 High Street, Millbrook, MB1 1AB", candidates.get(0).getAddress());
		assertEquals(100, candidates.get(0).getScore());
		assertEquals("MB1 1AB", candidates.get(0).getAttributes().get("Postal"));
		// As in Web Mercator x is 6378137 m times the longitude in radians, 10.23 degrees gives
		// about 1,138,798 m.
		assertEquals(6378137 * Math.toRadians(10.23), candidates.get(0).getLocation().getX(), 0.01);
		assertEquals(102100, candidates.get(0).getSpatialReference().getID());
		assertEquals(75, candidates.get(1).getScore());
	}

	@Test
	public void addressThatIsNotFoundHasNoCandidateAndAnUnmatchedBatchRecord() throws Exception {
		// An address with no candidate gives an empty list, not null.
		assertTrue(locator.addressToLocations(address("99 Nowhere Road", "Farley"), null).isEmpty());

		// Batch results keep input order, and ResultID counts positions from 0 when a record names
		// no id; the unmatched record has status U and no location, while the matched one stays in
		// 4326 since no output reference was asked for.
		BatchGeocodeResult batch = locator.batchAddressToLocation(
				Arrays.asList(address("99 Nowhere Road", "Farley"), address("7 Oak Avenue", "Eastfield")));

		assertEquals(2, batch.getLocations().size());
		LocatorGeocodeResult unmatched = batch.getLocations().get(0);
		assertEquals("0", unmatched.getAttributes().get("ResultID"));
		assertEquals("U", unmatched.getAttributes().get("Status"));
		assertNull(unmatched.getLocation());
		LocatorGeocodeResult matched = batch.getLocations().get(1);
		assertEquals("1", matched.getAttributes().get("ResultID"));
		assertEquals(11.52, matched.getLocation().getX(), 1e-9);
		assertEquals(4326, matched.getSpatialReference().getID());
	}

	@Test
	public void batchRecordKeepsTheObjectIdItGivesInAnyLetterCase() throws Exception {
		Map<String, String> record = address("7 Oak Avenue", "Eastfield");
		// The ObjectID key in mixed case must still be read, so the result carries 7 instead of
		// the position 0.
		record.put("ObjectID", "7");

		BatchGeocodeResult batch = locator.batchAddressToLocation(Arrays.asList(record));

		assertEquals("7", batch.getLocations().get(0).getAttributes().get("ResultID"));
	}

	@Test
	public void reverseGeocodeGivesTheNearestAddress() throws Exception {
		// The point lies close to the expected address, and 1000 is the search distance around it.
		LocatorReverseGeocodeResult result = locator.locationToAddress(new Point(10.226, 50.809), 1000);

		assertEquals("12 High Street", result.getAddressFields().get("Address"));
		assertEquals(10.23, result.getLocation().getX(), 1e-9);
	}

	@Test
	public void findLooksForTheTextInTheSearchExtent() throws Exception {
		LocatorFindParameters parameters = new LocatorFindParameters("Lake View Eastfield");
		// no distance is set
		assertTrue(Double.isNaN(parameters.getDistance()));
		// This extent covers longitudes 11 to 12 and holds the match at 11.31; the extent from 10
		// to 11 below excludes it and gives an empty list.
		parameters.setSearchExtent(new Envelope(11.0, 50.0, 12.0, 51.0), SpatialReference.create(4326));

		List<LocatorGeocodeResult> found = locator.find(parameters);

		assertEquals(1, found.size());
		assertEquals("3 Lake View, Eastfield, EF2 3JK", found.get(0).getAddress());
		assertEquals(100, found.get(0).getScore());
		assertEquals(11.31, found.get(0).getLocation().getX(), 1e-9);

		parameters.setSearchExtent(new Envelope(10.0, 50.0, 11.0, 51.0), SpatialReference.create(4326));
		assertTrue(locator.find(parameters).isEmpty());
	}

	@Test
	public void errorReplyOfTheServerReachesOnError() throws Exception {
		Callback<LocatorReverseGeocodeResult> callback = new Callback<LocatorReverseGeocodeResult>();

		// The service answers this point with an error reply, which must arrive through onError as
		// an EsriServiceException with a message.
		locator.locationToAddressAsync(new Point(20.0, 40.0), 100, callback);

		Throwable error = callback.error();
		assertTrue(error instanceof EsriServiceException);
		assertTrue(((EsriServiceException) error).getMessage().length() > 0);
	}
}
