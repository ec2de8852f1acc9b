package com.esri.core.tasks.ags.na;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * This class represents the result of a closest facility task operation.
 * 
 * 
 */
public class ClosestFacilityResult extends NAResult {
	// The list of routes found by the task execution.
	private List<Route> routes;

	// The facilities used during solve.
	private FeatureSet facilities;

	// The incidents used during solve.
	private FeatureSet incidents;

	/**
	 * Initializes a new instance of ClosestFacilityResult.
	 */
	public ClosestFacilityResult() {
		routes = new ArrayList<Route>();
		facilities = null;
		incidents = null;
	}

	/**
	 * Returns all the routes found by the closest facility request.
	 * 
	 * @return A list of the routes.
	 */
	public List<Route> getRoutes() {
		// Returns a new list on each call, so adding or removing entries does not change this
		// result. The Route objects themselves are shared.
		return new ArrayList<Route>(routes);
	}

	/**
	 * Retrieves the set of facilities used for a closest facility task.
	 * 
	 * @return The set of facilities used for the task.
	 */
	public FeatureSet getFacilities() {
		if (facilities == null)
			return null;
		// Builds a new FeatureSet from the stored graphics and spatial reference instead of
		// returning the stored set itself.
		FeatureSet fs = new FeatureSet();
		fs.setGraphics(this.facilities.getGraphics());
		fs.setSpatialReference(this.facilities.getSpatialReference());

		return fs;
	}

	/**
	 * Retrieves the set of incidents used for a closest facility task.
	 * 
	 * @return the set of incidents used for the task.
	 */
	public FeatureSet getIncidents() {
		if (incidents == null)
			return null;
		FeatureSet fs = new FeatureSet();
		fs.setGraphics(this.incidents.getGraphics());
		fs.setSpatialReference(this.incidents.getSpatialReference());

		return fs;
	}

	/**
	 * Reads a {@link ClosestFacilityResult} from Json.
	 * 
	 * @param reader
	 *            The {@link JsonParser} that contains Json.
	 * @return an instance of {@link ClosestFacilityResult}.
	 * @throws Exception
	 */
	public static ClosestFacilityResult fromJson(JsonParser reader)
			throws Exception {
		if (!JsonUtils.isStartObject(reader))
			return null;

		ClosestFacilityResult cfResult = new ClosestFacilityResult();

		// Directions and route geometries come in separate top-level fields that may appear in
		// either order. They are gathered here and only joined after the whole object has been
		// read.
		Map<Integer, Route> map = new HashMap<Integer, Route>();
		List<Graphic> routeSegments = new ArrayList<Graphic>();

		while (reader.nextToken() != JsonToken.END_OBJECT) {
			String name = reader.getCurrentName();
			reader.nextToken();

			if ("directions".equals(name)) {
				if (reader.getCurrentToken() == JsonToken.START_ARRAY) {
					// Each array element is one route's directions object. The inner loop ends on
					// that object's END_OBJECT.
					while (reader.nextToken() != JsonToken.END_ARRAY) {
						Route route = new Route();
						while (reader.nextToken() != JsonToken.END_OBJECT) {
							String name2 = reader.getCurrentName();
							reader.nextToken();
							if ("routeId".equals(name2)) {
								route.routeID = reader.getIntValue();
							} else if ("routeName".equals(name2)) {
								route.routeName = reader.getText();

							} else if ("summary".equals(name2)) {

								if (reader.getCurrentToken() == JsonToken.START_OBJECT) {
									while (reader.nextToken() != JsonToken.END_OBJECT) {
										String prop = reader.getCurrentName();
										reader.nextToken();

										if ("totalLength".equals(prop)) {
											route.totalLength = reader
													.getDoubleValue();
										} else if ("totalTime".equals(prop)) {
											route.totalTime = reader
													.getDoubleValue();
										} else if ("totalDriveTime"
												.equals(prop)) {
											route.totalDriveTime = reader
													.getDoubleValue();

										} else if ("envelope".equals(prop)) {
											// The envelope is read only when the value is an
											// object. A null value leaves route.envelope unset.
											if (reader.getCurrentToken() == JsonToken.START_OBJECT) {
												MapGeometry geom = GeometryEngine
														.jsonToGeometry(reader);
												route.envelope = (Envelope) geom
														.getGeometry();
											}
										}
									}
								}
							} else if ("features".equals(name2)) {

								if (reader.getCurrentToken() == JsonToken.START_ARRAY) {
									while (reader.nextToken() != JsonToken.END_ARRAY) {
										RoutingDirection direction = RoutingDirection
												.fromJson(reader);
										route.routingDirections.add(
												direction);
									}
								}
							} else {
								reader.skipChildren();
							}
						}

						// A later directions entry with the same routeId replaces an earlier one.
						map.put(route.routeID, route);
					}
				}
			} else if ("routes".equals(name)) {
				Graphic[] routesFS = FeatureSet.fromJson(reader, false, -1)
						.getGraphics();
				for (Graphic g : routesFS) {
					routeSegments.add(g);
				}
			}

			else if ("facilities".equals(name)) {
				cfResult.facilities = FeatureSet.fromJson(reader, false, -1);
			}

			else if ("incidents".equals(name)) {
				cfResult.incidents = FeatureSet.fromJson(reader, false, -1);
			}

			else if ("barriers".equals(name)) {
				cfResult.pointBarriers = FeatureSet.fromJson(reader, false, -1);
			}

			else if ("polylineBarriers".equals(name)) {
				cfResult.polylineBarriers = FeatureSet.fromJson(reader, false,
						-1);
			}

			else if ("polygonBarriers".equals(name)) {
				cfResult.polygonBarriers = FeatureSet.fromJson(reader, false,
						-1);
			}

			else if ("messages".equals(name)) {
				if (reader.getCurrentToken() == JsonToken.START_ARRAY) {
					// The list is created only when the field holds an array. Otherwise messages
					// keeps whatever NAResult gave it.
					cfResult.messages = new ArrayList<NAMessage>();

					while (reader.nextToken() != JsonToken.END_ARRAY) {
						NAMessage message = NAMessage.fromJson(reader);
						cfResult.messages.add(message);
					}
				}
			} else {
				reader.skipChildren();
			}
		}

		// With directions present, each route graphic's ObjectID attribute is cast to Integer and
		// looked up among the routeIds. Each graphic therefore needs an Integer ObjectID equal to
		// some routeId.
		if (!map.isEmpty()) {
			// match each route graphic to its directions by object id
			for (Graphic g : routeSegments) {
				Route r = map
						.get(((Integer) g
								.getAttributeValue("ObjectID"))
								.intValue());
				r.route = g;
			}

			// Routes come out in HashMap iteration order, not in the order the server listed them.
			cfResult.routes.addAll(map.values());
		} else {
			// Without directions, each route graphic becomes its own Route with only route
			// set, in the order of the routes array.
			for (Graphic g : routeSegments) {
				Route r = new Route();
				r.route = g;
				cfResult.routes.add(r);
			}
		}

		return cfResult;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Starts from NAResult's hash and adds the three fields that equals also compares.
		int result = super.hashCode();
		result = prime * result + ((facilities == null) ? 0 : facilities.hashCode());
		result = prime * result + ((incidents == null) ? 0 : incidents.hashCode());
		result = prime * result + ((routes == null) ? 0 : routes.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The inherited fields must match before this class's own fields are compared.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		ClosestFacilityResult other = (ClosestFacilityResult) obj;
		if (facilities == null) {
			if (other.facilities != null)
				return false;
		} else if (!facilities.equals(other.facilities))
			return false;
		if (incidents == null) {
			if (other.incidents != null)
				return false;
		} else if (!incidents.equals(other.incidents))
			return false;
		if (routes == null) {
			if (other.routes != null)
				return false;
		} else if (!routes.equals(other.routes))
			return false;
		return true;
	}
}
