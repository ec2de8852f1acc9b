/*
 * Tests plain and related-record queries on the schools (layer 0) and districts (layer 1) of the
 * Town map service, served by a RestServer over stubs/data. The server is started before all tests
 * and stopped after them. Each test builds a Query or QueryRelatedRecordsParameters and runs it
 * through QueryTask, directly or with a Callback. It then reads attributes back in feature order
 * with values, so array assertions check the order of the results as well.
 */
package com.esri.core.tasks.ags.query;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.CodedValueDomain;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;
import com.esri.core.map.RangeDomain;
import com.esri.core.tasks.Callback;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubserver.RestServer;

public class QueryTaskTest {

	static RestServer server;
	static String schools;
	static String districts;

	@BeforeClass
	public static void start() throws Exception {
		server = new RestServer(0, new File("stubs/data"));
		schools = server.getRestUrl() + "/services/Town/MapServer/0";
		districts = server.getRestUrl() + "/services/Town/MapServer/1";
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	static Object[] values(FeatureSet set, String field) {
		Object[] values = new Object[set.getGraphics().length];
		for (int i = 0; i < values.length; i++) {
			values[i] = set.getGraphics()[i].getAttributeValue(field);
		}
		return values;
	}

	@Test
	public void whereClauseSelectsFeaturesWithTheirFieldsInTheAskedOrder() throws Exception {
		Query query = new Query();
		query.setWhere("TYPE = 1 AND PUPILS > 160");
		query.setOutFields(new String[] { "NAME", "TYPE", "PUPILS" });
		// A LinkedHashMap keeps insertion order, which decides precedence when several order
		// fields are given; here PUPILS descending is the only key.
		Map<String, OrderByFields> order = new LinkedHashMap<String, OrderByFields>();
		order.put("PUPILS", OrderByFields.DESC);
		query.setOrderByFields(order);

		FeatureSet set = new QueryTask(schools).execute(query);

		assertArrayEquals(new Object[] { "Lake Primary", "Hill Primary", "Park Primary" }, values(set, "NAME"));
		Point hill = (Point) set.getGraphics()[1].getGeometry();
		assertEquals(10.2, hill.getX(), 1e-9);
		assertEquals(50.8, hill.getY(), 1e-9);
		assertEquals(3, set.getFields().size());
		// Field 1 is TYPE because fields follow the requested outFields order; its coded value
		// domain is keyed by the string "2".
		assertEquals("Secondary", ((CodedValueDomain) set.getFields().get(1).getDomain()).getCodedValues().get("2"));

		// The same query capped at two features returns only the first two of its three matches.
		query.setMaxFeatures(2);
		assertEquals(2, new QueryTask(schools).execute(query).getGraphics().length);
	}

	@Test
	public void aResultWrittenAsJsonReadsBackWithItsFieldDomains() throws Exception {
		Query query = new Query();
		query.setWhere("1=1");
		query.setOutFields(new String[] { "TYPE", "PUPILS" });
		JsonParser parser = JsonUtils.createParser(FeatureSet.toJson(new QueryTask(schools).execute(query)));
		// A new Jackson parser has no current token until nextToken moves it onto the opening
		// object that fromJson expects.
		parser.nextToken();

		FeatureSet set = FeatureSet.fromJson(parser);

		// After the JSON round trip, both domain kinds survive: TYPE keeps its coded values, and
		// PUPILS its range with maximum 2000.
		assertEquals("Secondary", ((CodedValueDomain) set.getFields().get(0).getDomain()).getCodedValues().get("2"));
		assertEquals(2000, ((RangeDomain) set.getFields().get(1).getDomain()).getMaxValue(), 0);
	}

	@Test
	public void whereClauseThatMatchesNothingGivesNoFeatures() throws Exception {
		Query query = new Query();
		query.setWhere("PUPILS > 5000 OR NAME = 'Nowhere'");

		// A where clause that matches nothing gives an empty feature set, not an error.
		assertEquals(0, new QueryTask(schools).execute(query).getGraphics().length);
	}

	@Test
	public void geometryFilterSelectsTheFeaturesInsideInTheOutSpatialReference() throws Throwable {
		Query query = new Query();
		// The filter is in 4326 degrees and selects only objects 3 and 4. Results come back in
		// 102100 metres, where x = 6378137 times the longitude in radians, so 10.4 degrees becomes
		// about 1,157,723 m.
		query.setGeometry(new Envelope(10.0, 50.0, 11.0, 50.5));
		query.setInSpatialReference(SpatialReference.create(4326));
		query.setOutSpatialReference(SpatialReference.create(102100));
		query.setOutFields(new String[] { "*" });
		Callback<FeatureSet> callback = new Callback<FeatureSet>();

		new QueryTask(schools).executeAsync(query, callback);

		FeatureSet set = callback.result();
		assertArrayEquals(new Object[] { 3, 4 }, values(set, "OBJECTID"));
		assertEquals(102100, set.getSpatialReference().getID());
		Point river = (Point) set.getGraphics()[0].getGeometry();
		assertEquals(6378137 * Math.toRadians(10.4), river.getX(), 0.01);
	}

	@Test
	public void objectIdsOnlyGiveTheIdsOfTheExistingFeatures() throws Exception {
		Query query = new Query();
		query.setObjectIds(new int[] { 2, 5, 9 });
		query.setReturnIdsOnly(true);

		// Only existing ids come back: 9 matches no feature, and returnIdsOnly fills getObjectIds
		// rather than graphics.
		assertArrayEquals(new Integer[] { 2, 5 }, new QueryTask(schools).execute(query).getObjectIds());
	}

	@Test
	public void statisticsAreComputedPerGroup() throws Exception {
		Query query = new Query();
		query.setWhere("1=1");
		query.setGroupByFieldsForStatistics(new String[] { "TYPE" });
		query.setOutStatistics(new OutStatistics[] { new OutStatistics(OutStatistics.Type.COUNT, "PUPILS", "schools"),
				new OutStatistics(OutStatistics.Type.SUM, "PUPILS", "pupils"),
				new OutStatistics(OutStatistics.Type.AVG, "PUPILS", "mean"),
				new OutStatistics(OutStatistics.Type.MAX, "PUPILS", "largest") });

		FeatureSet set = new QueryTask(schools).execute(query);

		assertEquals(2, set.getGraphics().length);
		Graphic primary = set.getGraphics()[0];
		assertEquals(1, primary.getAttributeValue("TYPE"));
		// The TYPE 1 group counts 4 schools with 780 pupils in total, so AVG is 780 / 4 = 195.0.
		// COUNT comes back as an Integer, while SUM, AVG and MAX come back as Doubles.
		assertEquals(4, primary.getAttributeValue("schools"));
		assertEquals(780.0, primary.getAttributeValue("pupils"));
		assertEquals(195.0, primary.getAttributeValue("mean"));
		assertEquals(1200.0, set.getGraphics()[1].getAttributeValue("largest"));
	}

	@Test
	public void relatedRecordsAreGroupedBySourceObjectId() throws Throwable {
		QueryRelatedRecordsParameters parameters = new QueryRelatedRecordsParameters();
		parameters.setObjectIds(new int[] { 1, 3 });
		parameters.setRelationshipId(0);
		parameters.setOutFields(new String[] { "NAME" });
		Callback<Map<Integer, FeatureSet>> callback = new Callback<Map<Integer, FeatureSet>>();

		new QueryTask(districts).executeRelationshipQueryAsync(parameters, callback);

		// The map is keyed by the district object id sent in setObjectIds, and each value holds
		// that district's related schools.
		Map<Integer, FeatureSet> related = callback.result();
		assertArrayEquals(new Object[] { "Hill Primary", "Park Primary" }, values(related.get(1), "NAME"));
		assertArrayEquals(new Object[] { "Oak Secondary", "Lake Primary" }, values(related.get(3), "NAME"));

		// The definition expression filters the related records, so only one of district 3's
		// schools has more than 1000 pupils.
		parameters.setDefinitionExpression("PUPILS > 1000");
		assertEquals(1, new QueryTask(districts).executeRelationshipQuery(parameters).get(3).getGraphics().length);
	}

	@Test
	public void errorReplyOfTheServerReachesOnError() throws Exception {
		Query query = new Query();
		query.setWhere("COLOUR = 'red'");
		Callback<FeatureSet> callback = new Callback<FeatureSet>();

		// The unknown field COLOUR makes the server reply with an error. executeAsync delivers it
		// through the callback's error() with HTTP code 400, rather than a result.
		new QueryTask(schools).executeAsync(query, callback);

		Throwable error = callback.error();
		assertTrue(error instanceof EsriServiceException);
		assertEquals(400, ((EsriServiceException) error).getCode());
	}
}
