/*
 * Holds one level of detail, an integer level with its resolution and scale. fromJson reads it
 * field by field from a Jackson JSON object. equals and hashCode compare it by value over the same
 * three fields, so two levels read from identical JSON are equal and hash alike.
 */
package com.esri.core.internal.value;

import java.io.Serializable;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class LevelOfDetail implements Serializable
{
	private static final long serialVersionUID = 1L;

	int level;
    
    double resolution;
    
    double scale;
    
    public int getLevel()
    {
        return this.level;
    }
    
    public double getResolution()
    {
        return this.resolution;
    }
    
    public double getScale()
    {
        return this.scale;
    }
    
    public void setLevel(int value)
    {
        this.level = value;
    }
    
    public void setResolution(double value)
    {
        this.resolution = value;
    }
    
    public void setScale(double value)
    {
        this.scale = value;
    }

    /**
     * Expects the parser on START_OBJECT and returns null otherwise, without moving it. Each pass
     * reads a key, advances to its value, and either stores the value or calls skipChildren.
     * skipChildren jumps past a nested object or array, so the next nextToken lands on the
     * following key. Keys missing from the JSON leave their fields at 0, and a repeated key keeps
     * its last value.
     */
    public static LevelOfDetail fromJson(JsonParser jsonParser) throws Exception {

        if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT)
            return null;

        LevelOfDetail lod = new LevelOfDetail();

        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String subFieldName = jsonParser.getCurrentName();
            jsonParser.nextToken();
        	if("level".equals(subFieldName)){
        		lod.level = jsonParser.getIntValue();
        	}else if("resolution".equals(subFieldName)){
        		lod.resolution = jsonParser.getDoubleValue();
        	}else if("scale".equals(subFieldName)){
        		lod.scale = jsonParser.getDoubleValue();
        	}else{
                jsonParser.skipChildren();
        	}
        	
        }

        return lod;
    }

	@Override
	public String toString() {
		return "LOD [level=" + level + ", resolution=" + resolution
				+ ", scale=" + scale + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + level;
		long temp;
		// Folds the 64-bit pattern into 32 bits by XORing the high and low halves, the same as
		// Double.hashCode.
		temp = Double.doubleToLongBits(resolution);
		result = prime * result
				+ (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(scale);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LevelOfDetail other = (LevelOfDetail) obj;
		if (level != other.level)
			return false;
		if (Double.doubleToLongBits(resolution) != Double
				.doubleToLongBits(other.resolution))
			return false;
		if (Double.doubleToLongBits(scale) != Double
				.doubleToLongBits(other.scale))
			return false;
		return true;
	}
  

}
