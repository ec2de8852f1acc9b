/*
 * Maps a Bing Maps REST JSON response onto plain getters. fromJson walks the top-level object with
 * a Jackson streaming parser, copies the scalar fields, and flattens every resource of every
 * resource set into one list of V. Each resource is created by reflection from the Class given to
 * the constructor and then fills itself through Result.fromJson, which also receives outSR. outSR
 * is read during parsing, so setOutSR must be called before fromJson for the value to reach the
 * results. Keys absent from the JSON keep their defaults, so getResults stays null when no
 * resourceSets key appears.
 */
package com.esri.core.map.bing;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A generic response class which represents the Bing Maps REST Services
 * Response object. After an operation is performed, the results are returned
 * in this object.
 * 
 * @param <V>
 *            The type of result included in ResourceSets.
 */
public class Response<V extends Result> {
    private String authenticationResultCode;
    private URL brandLogoUri;
    private String copyright;
    private int statusCode;
    private String statusDescription;
    private String traceId;
    private List<V> results;
    /**
     * Used only to create each result through newInstance, so V needs an accessible no-argument
     * constructor; without one, fromJson fails with the reflective exception.
     */
    private Class<V> resultClass;
    /**
     * -1 means no spatial reference was chosen; the value is passed unchanged to every
     * Result.fromJson call.
     */
    private int outSR = -1;
    
    /**
     * Constructs the generic response object.
     * 
     * @param resultClass
     *            The class of the V type.
     */
    public Response(Class<V> resultClass) {
        this.resultClass = resultClass;
    }

    /**
     * Gets the authentication result code, which indicates the status of Bing
     * Maps authentication.
     * 
     * @return The result code.
     */
    public String getAuthenticationResultCode() {
        return authenticationResultCode;
    }
    
    /**
     * Gets the URI to the Bing Maps logo (for example, to include on a map).
     * 
     * @return The URI.
     */
    public URL getBrandLogoUri() {
        return brandLogoUri;
    }

    /**
     * Gets the copyright notice to display on a map.
     * 
     * @return The copyright.
     */
    public String getCopyright() {
        return copyright;
    }

    /**
     * Gets the status code of the response.
     * 
     * @return The status code.
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Gets the text description of the StatusCode.
     * 
     * @return The status description.
     */
    public String getStatusDescription() {
        return statusDescription;
    }

    /**
     * Gets the trace ID of the response.
     * 
     * @return The trace ID.
     */
    public String getTraceId() {
        return traceId;
    }

    /**
     * Gets the results of the response.
     * 
     * @return A list of results.
     */
    public List<V> getResults() {
        return results;
    }

    /**
     * Gets the spatial reference ID of the map geometries returned in the results.
     * 
     * @return -1 by default, or a valid WKID.
     */
    public int getOutSR() {
        return outSR;
    }

    /**
     * Sets the spatial reference ID to use for the map geometries returned in 
     * the results.
     * 
     * @param outSR The spatial reference (a valid WKID), or -1 to use the default.
     */
    public void setOutSR(int outSR) {
        this.outSR = outSR;
    }
    
    /**
     * Populates this response object from the given JsonParser.
     * 
     * @param parser  The raw input stream.  
     * @throws Exception
     */
    public void fromJson(JsonParser parser) throws Exception {
        if (!JsonUtils.isStartObject(parser)) {
            throw new EsriServiceException("This response cannot be parsed.");
        }
        // Each pass lands on a FIELD_NAME, and the following nextToken moves onto its value, so
        // the branches below read the value token rather than the name.
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldname = parser.getCurrentName();
            parser.nextToken();
            if ("authenticationResultCode".equals(fieldname)) {
                authenticationResultCode = parser.getText();
            } else if ("brandLogoUri".equals(fieldname)) {                
                // A malformed URL string makes the URL constructor throw MalformedURLException,
                // which ends the whole parse.
                brandLogoUri = new URL(parser.getText());
            } else if ("copyright".equals(fieldname)) {
                copyright = parser.getText();
            } else if ("statusCode".equals(fieldname)) {
                statusCode = parser.getIntValue();
            } else if ("statusDescription".equals(fieldname)) {
                statusDescription = parser.getText();
            } else if ("traceId".equals(fieldname)) {
                traceId = parser.getText();
            } else if ("resourceSets".equals(fieldname)) { 
                // A new list is made for each resourceSets key, and resources from every set under
                // it are appended to this one flat list rather than kept per set.
                results = new ArrayList<V>();               
                // Each outer step lands on one resource set's START_OBJECT, and the inner loop
                // reads that set's fields up to its END_OBJECT; an empty array leaves results
                // empty but non-null.
                while (parser.nextToken() != JsonToken.END_ARRAY) {
                    // [ resourcesSets
                    while (parser.nextToken() != JsonToken.END_OBJECT) {
                        // {
                        fieldname = parser.getCurrentName();
                        parser.nextToken();
                        if ("resources".equals(fieldname)) {
                            // [
                            while (parser.nextToken() != JsonToken.END_ARRAY) {
                                // Each step lands on one resource's START_OBJECT, and the Result
                                // must consume tokens up to its own END_OBJECT so the next
                                // nextToken reaches the following resource or the array's end.
                                V l = resultClass.newInstance();
                                l.fromJson(parser, outSR);
                                results.add(l);
                            }                                
                        } else {
                            // Any other resource set key is passed over; skipChildren jumps past a
                            // nested object or array and does nothing for a scalar.
                            parser.skipChildren();
                        }
                    }
                }
            } else {
                // Unknown top-level keys are skipped the same way, which keeps the loop aligned on
                // the next field name.
                parser.skipChildren();
            }
        }
    }
    
}
