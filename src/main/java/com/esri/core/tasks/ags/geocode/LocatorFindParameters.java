/*
 * Collects the options for a free-text find and turns them into the FindParams that Locator.find
 * and findAsync send. Setters only record values. buildParams reads them, writes string entries
 * into a fresh base-parameter map, and requires location and distance to be given together. Each
 * buildParams call replaces the params field, which toString, hashCode and equals also read, so an
 * object's hash and equality change once it has been built.
 */
package com.esri.core.tasks.ags.geocode;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.geocode.FindParams;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.List;

public class LocatorFindParameters
{
    /**
     * Result of the latest buildParams call; null until the first call.
     */
    protected FindParams params;

    private String text = null;

    /**
     * Sent only while positive; the default of 10 is sent unless changed.
     */
    private int maxLocations = 10;

    private String sourceCountry;

    private Envelope searchExtent;

    private SpatialReference inSR;

    /**
     * Boxed so that "never set" (null) is distinct from 0; buildParams uses that to pair it with
     * location.
     */
    private Double distance=null;

    private Point location=null;

    /**
     * Used to encode location; when null, buildParams falls back to SpatialReference.create(4326).
     */
    private SpatialReference locationSR=null;

    private SpatialReference outSR;

    private List<String> outFields;
    
    public Point getLocation()
    {
        return location;
    }

    public SpatialReference getLocationSR()
    {
        return locationSR;
    }

    /**
     * NaN while no distance is set.
     */
    public double getDistance()
    {
        return distance == null ? Double.NaN : distance;
    }

    /**
     * A location alone makes buildParams throw; a distance must be set as well.
     */
    public void setLocation(Point location, SpatialReference sr)
    {
        this.location = location;
        this.locationSR = sr;
    }

    public void setDistance(double distance)
    {
        this.distance = distance;
    }

    public LocatorFindParameters(String text)
    {
        this.text = text; 
    }

    public String getSourceCountry()
    {
        return sourceCountry;
    }

    public void setSourceCountry(String sourceCountry)
    {
        this.sourceCountry = sourceCountry;
    }

    public SpatialReference getInSR()
    {
        return inSR;
    }

    public Envelope getSearchExtent()
    {
        return searchExtent;
    }

    /**
     * Extent and its spatial reference are set together; without sr the extent is not sent.
     */
    public void setSearchExtent(Envelope searchExtent, SpatialReference sr)
    {
        this.searchExtent = searchExtent;
        this.inSR = sr;
    }

    public SpatialReference getOutSR()
    {
        return outSR;
    }

    public void setOutSR(SpatialReference outSR)
    {
        this.outSR = outSR;
    }

    public List<String> getOutFields()
    {
        return outFields;
    }

    public void setOutFields(List<String> outFields)
    {
        this.outFields = outFields;
    }

    public  String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public int getMaxLocations()
    {
        return maxLocations;
    }

    public void setMaxLocations(int maxLocations)
    {
        this.maxLocations = maxLocations;
    }

    FindParams buildParams()
    {
        params = new FindParams();
        params.baseParams = new HashMap<String, String>();
        // The text key is always written, even when the text is null.
        params.baseParams.put("text", getText());

        Envelope searchExtent = getSearchExtent();
        // The bounding box is added only for a non-null, non-empty extent with a known spatial
        // reference, encoded as JSON geometry text in that reference.
        if (searchExtent != null && !searchExtent.isEmpty() && getInSR() != null)
        {
            String bbox = GeometryEngine.geometryToJson(getInSR(), searchExtent);
            params.baseParams.put("bbox", bbox);
        }

        // Example: the default sends "maxLocations" as "10"; after setMaxLocations(0) the key is
        // left out.
        if (maxLocations > 0)
            params.baseParams.put("maxLocations", String.valueOf(maxLocations));

        // A null or empty country adds nothing to the map.
        if (sourceCountry != null && sourceCountry.length() > 0)
            params.baseParams.put("sourceCountry", getSourceCountry());

        params.outFields = getOutFields();
        params.outSR = getOutSR();

        // Checked after the map is filled, so a mismatch throws InvalidParameterException but
        // leaves params already replaced. Example: setDistance(500) with no location throws; with
        // a location too, "distance" becomes "500.0".
        if (distance==null&&location!=null || location==null&&distance!=null)
            throw new InvalidParameterException("Both of or neither of distance and location must be specified");

        if(distance!=null&&location!=null)
        {
            params.baseParams.put("distance", distance.toString());
            // The point is sent as JSON geometry text, in locationSR when set.
            params.baseParams.put("location", GeometryEngine.geometryToJson(locationSR != null ? locationSR : SpatialReference.create(SpatialReference.WKID_WGS84), location));
        }

        return params;
    }

    @Override
    public String toString()
    {
        return "FindParameters [params=" + params + ", text=" + text
                + ", maxLocations=" + maxLocations + ", sourceCountry="
                + sourceCountry + ", searchExtent=" + searchExtent + ", inSR="
                + inSR + ", outSR=" + outSR + ", outFields=" + outFields + "]";
    }

    @Override
    public int hashCode()
    {
        // Uses the same fields equals compares, params included, so the hash changes after
        // buildParams runs.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((inSR == null) ? 0 : inSR.hashCode());
        result = prime * result + maxLocations;
        result = prime * result + ((outFields == null) ? 0 : outFields.hashCode());
        result = prime * result + ((outSR == null) ? 0 : outSR.hashCode());
        result = prime * result + ((params == null) ? 0 : params.hashCode());
        result = prime * result + ((searchExtent == null) ? 0 : searchExtent.hashCode());
        result = prime * result + ((sourceCountry == null) ? 0 : sourceCountry.hashCode());
        result = prime * result + ((text == null) ? 0 : text.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        LocatorFindParameters other = (LocatorFindParameters) obj;
        if (inSR == null)
        {
            if (other.inSR != null)
                return false;
        }
        else if (!inSR.equals(other.inSR))
            return false;
        if (maxLocations != other.maxLocations)
            return false;
        if (outFields == null)
        {
            if (other.outFields != null)
                return false;
        }
        else if (!outFields.equals(other.outFields))
            return false;
        if (outSR == null)
        {
            if (other.outSR != null)
                return false;
        }
        else if (!outSR.equals(other.outSR))
            return false;
        if (params == null)
        {
            if (other.params != null)
                return false;
        }
        else if (!params.equals(other.params))
            return false;
        if (searchExtent == null)
        {
            if (other.searchExtent != null)
                return false;
        }
        else if (!searchExtent.equals(other.searchExtent))
            return false;
        if (sourceCountry == null)
        {
            if (other.sourceCountry != null)
                return false;
        }
        else if (!sourceCountry.equals(other.sourceCountry))
            return false;
        if (text == null)
        {
            if (other.text != null)
                return false;
        }
        else if (!text.equals(other.text))
            return false;
        return true;
    }
}
