/*
 * Parses a network-analysis solve response from a JSON stream into routes, stops, barriers and
 * messages, and its getters hand back new containers. fromJson walks the top-level object once. It
 * gathers per-route directions into a map keyed by route id and route geometries into a separate
 * list. The two are joined by ObjectID only after the whole object has been read, so the result
 * does not depend on whether "directions" or "routes" comes first. Barriers and messages go into
 * fields inherited from NAResult.
 */
package com.esri.core.tasks.ags.na;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Solve operation result for a routing task.
 */
public class RoutingResult extends NAResult {
    
    /**
     * Filled only by fromJson; the constructor starts it empty so getRoutes never returns null.
     */
    private List<Route> routes;
    /**
     * Stays null unless the response had a "stops" member, and getStops then passes that null
     * through.
     */
    private FeatureSet stops;

    public RoutingResult(){
        this.routes = new ArrayList<Route>();
        this.stops = null;
    }
    
    /**
     * Returns the routes found by the solve operation.
     * 
     * @return a list of routes
     */
    public List<Route> getRoutes() {
        // A new list is built on each call, so adding or removing entries does not change this
        // result; the Route objects themselves are shared.
        return new ArrayList<Route>(this.routes);
    }

    /**
     * Returns the stops returned by the solve operation.
     * 
     * @return stops in a new {@link FeatureSet}, or <code>null</code> if no stops were returned
     */
    public FeatureSet getStops() {
        if (this.stops == null){
            return null;
        }
        // Builds a fresh FeatureSet from the stored graphics and spatial reference instead of
        // returning the held instance.
        FeatureSet fs = new FeatureSet();
        fs.setGraphics(this.stops.getGraphics());
        fs.setSpatialReference(this.stops.getSpatialReference());
        return fs;
    }

    /**
     * Reads one JSON object from jp. When the parser is not at the start of an object it returns
     * null without reading on. Otherwise it stops with the parser on that object's END_OBJECT.
     * Members other than the ones named below are skipped whole with skipChildren.
     */
    public static RoutingResult fromJson(JsonParser jp) throws Exception {
        if (!JsonUtils.isStartObject(jp)){
            return null;
        }

        RoutingResult result = new RoutingResult();
        HashMap<Integer,Route> routeMap = new HashMap<Integer, Route>();
        ArrayList<Graphic> routeGraphics = new ArrayList<Graphic>();
        
        // Each pass reads a member name, then steps onto its value, so every branch below starts
        // at the value token.
        while(jp.nextToken() != JsonToken.END_OBJECT) {            
            String fieldName = jp.getCurrentName();
            jp.nextToken();
            
            if ("directions".equals(fieldName)) {
                if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                    // The loop condition itself consumes each element's START_OBJECT, so the inner
                    // loop begins at the route's first member.
                    while(jp.nextToken() != JsonToken.END_ARRAY) {
                        //read a route
                        Route route = new Route();
                        while(jp.nextToken() != JsonToken.END_OBJECT) {                            
                            fieldName = jp.getCurrentName();
                            jp.nextToken();                            
                            if ("routeId".equals(fieldName)) {
                                route.routeID = jp.getIntValue();
                            } else if ("routeName".equals(fieldName)) {
                                route.routeName = jp.getText();
                            } else if ("summary".equals(fieldName)) {
                                if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
                                    while (jp.nextToken() != JsonToken.END_OBJECT) {                                        
                                        fieldName = jp.getCurrentName();
                                        jp.nextToken();
                                        
                                        if ("totalLength".equals(fieldName)) {
                                            route.totalLength = jp.getDoubleValue();
                                        } else if ("totalTime".equals(fieldName)) {
                                            route.totalTime = jp.getDoubleValue();
                                        } else if ("totalDriveTime".equals(fieldName)) {
                                            route.totalDriveTime  = jp.getDoubleValue();
                                        } else if ("envelope".equals(fieldName)) {
                                            if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
                                                // The envelope is parsed only when it arrives as an
                                                // object; otherwise route.envelope keeps whatever
                                                // Route's constructor gave it.
                                                route.envelope = (Envelope)GeometryEngine.jsonToGeometry(jp).getGeometry();
                                            }
                                        }
                                    }
                                }
                            } else if ("features".equals(fieldName)) {
                                if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                                        // Each array element reaches RoutingDirection.fromJson
                                        // positioned on its start token, and the directions keep
                                        // the order they have in the response.
                                        route.routingDirections.add(RoutingDirection.fromJson(jp));
                                    }
                                }
                            } else {
                                jp.skipChildren();
                            }
                        }
                        // Keyed by routeId; when two direction entries share an id, the later one
                        // replaces the earlier.
                        routeMap.put(route.routeID, route);    
                    }
                } 
            } else if ("routes".equals(fieldName)) {
                // Geometries are only buffered here because matching needs every direction entry,
                // and those may come later in the object.
                FeatureSet fs = FeatureSet.fromJson(jp, false, -1);
                Graphic[] graphics = fs.getGraphics();
                for(Graphic g : graphics) {
                    routeGraphics.add(g);
                }
            } else if ("stops".equals(fieldName)) {
                result.stops = FeatureSet.fromJson(jp, false, -1);
            } else if ("barriers".equals(fieldName)) {
                result.pointBarriers = FeatureSet.fromJson(jp, false, -1);
            } else if ("polylineBarriers".equals(fieldName)) {
                result.polylineBarriers = FeatureSet.fromJson(jp, false, -1);
            } else if ("polygonBarriers".equals(fieldName)) {
                result.polygonBarriers = FeatureSet.fromJson(jp, false, -1);
            } else if ("messages".equals(fieldName)) {
                if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                    // A new list is created only when the value is an array; any other value
                    // leaves the inherited messages field as it was.
                    result.messages = new ArrayList< NAMessage >();
                    while(jp.nextToken() != JsonToken.END_ARRAY) {
                        result.messages.add(NAMessage.fromJson(jp));
                    }
                }
            } else {
                jp.skipChildren();
            }
        }
        
        // attach route graphics to the routes read from the directions, matched by ObjectID
        if (!routeMap.isEmpty()) {
            for( Graphic g : routeGraphics) {
                // The ObjectID attribute is cast to Integer. For example, a graphic with ObjectID
                // 2 becomes the route geometry of the Route whose routeId was 2.
                int routeId = (Integer)g.getAttributeValue("ObjectID");
                routeMap.get(routeId).route = g;
            }
            // The order comes from HashMap iteration, not from the order of routes in the
            // response.
            result.routes.addAll(routeMap.values());
        } else {
            // Without directions, each geometry becomes its own Route that carries only the
            // graphic.
            for( Graphic g : routeGraphics) {
                Route r = new Route();
                r.route = g;
                result.routes.add(r);
            }
        }
        
        return result;
    }

    @Override
    public int hashCode() {
        // Combines only routes and stops with the usual 31-multiplier scheme; inherited barriers
        // and messages do not affect the hash, which matches equals.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((routes == null) ? 0 : routes.hashCode());
        result = prime * result + ((stops == null) ? 0 : stops.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so a subclass instance never equals a RoutingResult.
        if (getClass() != obj.getClass())
            return false;
        RoutingResult other = (RoutingResult) obj;
        // Routes are compared with List.equals, which depends on element order as well as content.
        if (routes == null) {
            if (other.routes != null)
                return false;
        } else if (!routes.equals(other.routes))
            return false;
        if (stops == null) {
            if (other.stops != null)
                return false;
        } else if (!stops.equals(other.stops))
            return false;
        return true;
    }

}
