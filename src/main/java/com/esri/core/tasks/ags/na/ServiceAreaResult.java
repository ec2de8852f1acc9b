/*
 * Parses a service-area solve response into polygon, polyline and facility feature sets, plus the
 * barriers and messages held by NAResult. fromJson walks the top-level object once, storing each
 * recognised member and skipping the rest. The getters then hand back new FeatureSet wrappers
 * around what was parsed.
 */
package com.esri.core.tasks.ags.na;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.FeatureSet;

import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Result of a service area task request.
 * 
 */
public class ServiceAreaResult extends NAResult {

    /**
     * Each of these three stays null when its member is absent from the response, and the matching
     * getter then returns null.
     */
    private FeatureSet servicePolygons;
    private FeatureSet servicePolylines;
    private FeatureSet facilities;

    /**
     * Returns the service area polygon output.
     * 
     * @return a FeatureSet of ServiceAreaPolygons, or <code>null</code> if none were returned.
     * 
     */
    public FeatureSet getServiceAreaPolygons() {
        if (this.servicePolygons == null) {
            return null;
        }

        // The new FeatureSet is built from the held graphics and spatial reference, so calling
        // setGraphics on the returned object does not alter this result.
        FeatureSet fs = new FeatureSet();
        fs.setGraphics(this.servicePolygons.getGraphics());
        fs.setSpatialReference(this.servicePolygons.getSpatialReference());
        return fs;
    }

    /**
     * Returns the service area polyline output.
     * 
     * @return a FeatureSet of ServiceAreaPolylines, or <code>null</code> if none were returned.
     * 
     */
    public FeatureSet getServiceAreaPolylines() {
        if (this.servicePolylines == null) {
            return null;
        }

        FeatureSet fs = new FeatureSet();
        fs.setGraphics(this.servicePolylines.getGraphics());
        fs.setSpatialReference(this.servicePolylines.getSpatialReference());
        return fs;
    }

    /**
     * Returns the facilities that are used for calculating service areas.
     * 
     * @return a FeatureSet of Facilities, or <code>null</code> if none were returned.
     * 
     */
    public FeatureSet getFacilities() {
        if (this.facilities == null) {
            return null;
        }

        FeatureSet fs = new FeatureSet();
        fs.setGraphics(this.facilities.getGraphics());
        fs.setSpatialReference(this.facilities.getSpatialReference());
        return fs;
    }

    /**
     * Returns null when the parser is not at the start of an object; otherwise it reads up to that
     * object's END_OBJECT and leaves the parser there.
     */
    public static ServiceAreaResult fromJson(JsonParser jp) throws Exception {
        if (!JsonUtils.isStartObject(jp)){
            return null;
        }

        ServiceAreaResult result = new ServiceAreaResult();
        
        while(jp.nextToken() != JsonToken.END_OBJECT) {            
            String fieldName = jp.getCurrentName();
            // Moves from the member name onto its value, which each branch below expects as its
            // starting token.
            jp.nextToken();
            
            if ("saPolygons".equals(fieldName)) {
                result.servicePolygons = FeatureSet.fromJson(jp, false, -1);
            } else if ("saPolylines".equals(fieldName)) {
                result.servicePolylines = FeatureSet.fromJson(jp, false, -1);
            } else if ("facilities".equals(fieldName)) {
                result.facilities = FeatureSet.fromJson(jp, false, -1);
            } else if ("barriers".equals(fieldName)) {
                // Point barriers arrive under the plain key "barriers", the same key RoutingResult
                // uses.
                result.pointBarriers = FeatureSet.fromJson(jp, false, -1);
            } else if ("polylineBarriers".equals(fieldName)) {
                result.polylineBarriers = FeatureSet.fromJson(jp, false, -1);
            } else if ("polygonBarriers".equals(fieldName)) {
                result.polygonBarriers = FeatureSet.fromJson(jp, false, -1);
            } else if ("messages".equals(fieldName)) {
                if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                    // A list is created only for an array value; any other value leaves the
                    // inherited messages field as it was.
                    result.messages = new ArrayList< NAMessage >();
                    while(jp.nextToken() != JsonToken.END_ARRAY) {
                        result.messages.add(NAMessage.fromJson(jp));
                    }
                }
            } else {
                // Skips an unrecognised member together with any nested object or array, so
                // unknown keys do not throw the loop out of step.
                jp.skipChildren();
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Starts from NAResult's hash, so the inherited state counts here, unlike in
        // RoutingResult.hashCode.
        int result = super.hashCode();
        result = prime * result + ((servicePolygons == null) ? 0 : servicePolygons.hashCode());
        result = prime * result + ((servicePolylines == null) ? 0 : servicePolylines.hashCode());
        result = prime * result + ((facilities == null) ? 0 : facilities.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Inherited state is compared first; only after that must the classes match exactly and
        // the three feature sets be equal.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        ServiceAreaResult other = (ServiceAreaResult) obj;
        if (servicePolygons == null) {
            if (other.servicePolygons != null)
                return false;
        } else if (!servicePolygons.equals(other.servicePolygons))
            return false;
        if (servicePolylines == null) {
            if (other.servicePolylines != null)
                return false;
        } else if (!servicePolylines.equals(other.servicePolylines))
            return false;
        if (facilities == null) {
            if (other.facilities != null)
                return false;
        } else if (!facilities.equals(other.facilities))
            return false;
        return true;
    }

}
