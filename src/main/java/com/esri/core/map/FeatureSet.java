/*
 * Holds a feature collection: a list of graphics, their field definitions, object IDs, spatial
 * reference, geometry type, display field and field aliases. It reads this from a JSON object and
 * writes it back to a JSON string. fromJson fills the fields directly, derives aliases from the
 * field list when none are given, and then coerces double and date attribute values in the
 * graphics so they match their declared field types. setFields runs the same coercion, so graphics
 * should be in place before fields are first set. Java serialization writes the transient alias
 * map by hand after the default fields.
 */
package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The FeatureSet object represents a set of features. It includes a set of Graphic objects that describe the
 * features, and fields that define the attributes of the feature.
 * 
 */
public class FeatureSet implements Serializable
{  	
	private static final long serialVersionUID = 1L;
	/**
	 * Either an ArrayList filled by fromJson or a fixed-size list backed by the caller's array
	 * after setGraphics; null until one of them runs.
	 */
	List<Graphic> graphics;
	/**
     * The list of fields in each feature.
     */
	List<Field> fields;
	/**
     * Array of object IDs of the features. Optional. They are automatically extracted from Graphic objects.
     */
    Integer[] objectIds;
    /**
     * The name of the object id field.
     */
    String objectIdFieldName;
	/**
     * The spatial reference of the geometry for each feature.
     */
	SpatialReference spatialReference;
	/**
     * Type of the geometry for each feature. If it is not set, the geometry type written to JSON is derived
     * from the geometry of the first feature.
     */
	Geometry.Type geometryType;
	/**
     * The attribute field that represents the features.
     */
	String displayFieldName;
	/**
     * The alias of the fields in the graphics. The key is the field name and the value is the alias
     * of that field.
     */
	transient Map<String, Object> fieldAliases;

	/**
	 * Extracts the list of object ID's from the features if the object id field name is set and the
	 * objectIds array is null.
	 * 
	 * @return the object ids
	 */
	public Integer[] getObjectIds()
	{
		// Object IDs are computed once and cached, and only when no ID array exists yet. After the
		// first call, later changes to the graphics or to the ID field name are not reflected.
		if ((objectIds == null) && (objectIdFieldName != null) && (graphics != null))
		{
			ArrayList<Integer> oids = new ArrayList<Integer>();

			for (Iterator<Graphic> iterator = graphics.iterator(); iterator.hasNext();)
			{
				Graphic graphic = iterator.next();
				Map<String, Object> attrs = graphic.getAttributes();
				if (attrs != null)
				{
					Object value = attrs.get(objectIdFieldName);
					// Only Integer values count. With graphics holding OBJECTID 1, OBJECTID "2"
					// and no attributes, the result is [1]; the string and the missing map are
					// skipped.
					if (value != null && value instanceof Integer)
					{
						oids.add((Integer) value);
					}
				}
			}

			// An empty result is stored as an empty array rather than null, so the scan is not
			// repeated on later calls.
			objectIds = oids.toArray(new Integer[0]);
		}

		return objectIds;
	}

	/**
	 * Gets the object ID field name.
	 * 
	 * @return the object ID field name
	 */
	public String getObjectIdFieldName()
	{
		return objectIdFieldName;
	}

	/**
     * Returns graphics.
     *
     * @return the graphics list
	 */
    public Graphic[] getGraphics()
	{
        // Each call returns a new array, so changing the array does not change the list. The
        // Graphic objects themselves are shared.
        return graphics == null ? null : graphics.toArray(new Graphic[0]);
	}

    /**
     * Sets graphics.
     *
     * @param graphics_ an array of graphics.
     */
    public void setGraphics(Graphic[] graphics_)
    {
        // Arrays.asList wraps the given array without copying it, so later writes to that array
        // show through, and the resulting list cannot grow or shrink.
        graphics = Arrays.asList(graphics_);
    }

	/**
	 * Gets the spatial reference.
	 * 
	 * @return the spatial reference
	 */
	public SpatialReference getSpatialReference()
	{
		return spatialReference;
	}

	/**
	 * Sets the spatial reference
	 * 
	 * @param spatialReference
	 *            : the spatial reference to set
	 */
	public void setSpatialReference(SpatialReference spatialReference)
	{
		this.spatialReference = spatialReference;
	}

    /**
     * Returns the geometry type.
     *
     * @return The geometry type.
     */
    public Geometry.Type getGeometryType()
	{
		return geometryType;
	}

    /**
     * Returns the display field name.
     *
     * @return The display field name.
     */
    public String getDisplayFieldName()
	{
		return displayFieldName;
	}

	/**
     * Returns the field aliases.
     *
     * @return The field aliases.
     */
	public Map<String, Object> getFieldAliases()
	{
		return fieldAliases;
	}

	/**
     * Returns the fields.
     *
     * @return The fields.
     */
	public List<Field> getFields()
	{
		return fields;
	}

	/**
	 * Sets the fields.
	 * 
     * @param fields
     *            The fields list.
	 */
    public void setFields(List<Field> fields)
	{
        // Coercion runs only when no field list was set before, and only on the graphics present
        // at this moment. Replacing an existing field list does not convert values again.
        if(fields != null && this.fields == null)
        {
            coerceAttributeTypes(this, fields);
        }

        this.fields = fields;
    }

    /**
     * Package-private; FeatureUtil.updateFeatureSetGeometryType exposes it to other packages.
     */
    void setGeometryType(Geometry.Type geometryType)
	{
		this.geometryType = geometryType;
	}

	/**
	 * A limit of -1 in the overloads below means every feature is kept.
	 */
	public static FeatureSet fromJson(JsonParser jsonParser, int totalGraphicsNumberLimit) throws Exception
	{
		return fromJson(jsonParser, false, totalGraphicsNumberLimit);
	}

	public static FeatureSet fromJson(JsonParser jsonParser) throws Exception
	{
		return fromJson(jsonParser, false, -1);
	}

	public static FeatureSet fromJson(JsonParser jsonParser, boolean hasGraphicSR) throws Exception
	{
		return fromJson(jsonParser, hasGraphicSR, -1);
	}

	/**
	 * The parser must be positioned on the opening brace of the feature set object. Each loop pass
	 * reads one key and its value, until the matching closing brace.
	 */
	public static FeatureSet fromJson(JsonParser jsonParser, boolean hasGraphicSR, int totalGraphicsNumberLimit)
			throws Exception
	{
		FeatureSet set = new FeatureSet();
		// A value that is not a JSON object yields null rather than an empty set.
		if (!JsonUtils.isStartObject(jsonParser))
			return null;
		while (jsonParser.nextToken() != JsonToken.END_OBJECT)
		{
			String fieldname = jsonParser.getCurrentName();
			// Moves from the key to its value, so each branch below starts on the value token.
			jsonParser.nextToken();
			if ("spatialReference".equals(fieldname))
			{
				set.spatialReference = SpatialReference.fromJson(jsonParser);
			}
			else if ("geometryType".equals(fieldname))
			{
				set.geometryType = JsonUtils.geometryTypeFromName(jsonParser.getText());
			}
			else if ("displayFieldName".equals(fieldname))
			{
				set.displayFieldName = jsonParser.getText();
			}
			else if ("fieldAliases".equals(fieldname))
			{
				// The aliases are read as a generic attribute map, so each value is whatever
				// JsonUtils.readAttributes produces for it.
				set.fieldAliases = new HashMap<String, Object>();
				JsonUtils.readAttributes(jsonParser, set.fieldAliases);
			}
			else if ("features".equals(fieldname))
			{
				JsonToken token = jsonParser.getCurrentToken();
				if (token == JsonToken.START_ARRAY)
				{
					set.graphics = new ArrayList<Graphic>();
					while (jsonParser.nextToken() != JsonToken.END_ARRAY)
					{
						// With a limit of 2, the first two features are added and nothing is added
						// after that; a limit of 0 keeps none.
						if (totalGraphicsNumberLimit >= 0 && set.graphics.size() >= totalGraphicsNumberLimit)
						{
							jsonParser.skipChildren();
							continue;
						}
						// hasGraphicSR chooses between two graphic readers. Both results go into
						// the same list.
						if (hasGraphicSR)
						{
							Graphic graphic = Graphic.fromJson(jsonParser);
							set.graphics.add(graphic);
						}
						else
						{
							Graphic graphic = JsonUtils.readGraphic(jsonParser);
							set.graphics.add(graphic);
						}
					}
				}
			}
			else if ("fields".equals(fieldname))
			{
				JsonToken token = jsonParser.getCurrentToken();
				if (token == JsonToken.START_ARRAY)
				{
					set.fields = new ArrayList<Field>();
					while (jsonParser.nextToken() != JsonToken.END_ARRAY)
					{
						Field field = Field.fromJson(jsonParser);
						set.fields.add(field);
						// A field of the object ID type sets objectIdFieldName. Because
						// assignments happen in key order, whichever of this and an explicit
						// objectIdFieldName key comes later wins.
						if (Field.esriFieldTypeOID == field.getFieldType())
						{
							set.objectIdFieldName = field.getName();
						}
					}
				}
			}
			else if ("objectIdFieldName".equals(fieldname))
			{
				set.objectIdFieldName = jsonParser.getText();
			}
			else if ("objectIds".equalsIgnoreCase(fieldname))
			{
				// This key is matched without regard to case. Each element is read as an int.
				JsonToken token = jsonParser.getCurrentToken();
				if (token == JsonToken.START_ARRAY)
				{
					ArrayList<Integer> oids = new ArrayList<Integer>();
					while (jsonParser.nextToken() != JsonToken.END_ARRAY)
					{
						int oid = jsonParser.getIntValue();
						oids.add(new Integer(oid));
					}
					set.objectIds = oids.toArray(new Integer[0]);
				}
			}
			else
			{
				// Unknown keys have their whole value skipped, including nested objects and
				// arrays, so the loop stays aligned with the keys.
				jsonParser.skipChildren();
			}
		}

		// When the JSON has no fieldAliases, they are built from the fields, mapping each name to
		// its alias. The alias can be null.
		if ((set.fieldAliases == null) && (set.fields != null))
		{
			set.fieldAliases = new HashMap<String, Object>();

			for (Iterator<Field> iterator = set.fields.iterator(); iterator.hasNext();)
			{
				Field field = iterator.next();
				set.fieldAliases.put(field.getName(), field.getAlias());
			}
		}

		// Coercion runs last because fields and features can appear in any order in the JSON.
		coerceAttributeTypes(set, set.getFields());
		return set;
	}

	/**
	 * Some fields may have a real type but their values could be of a different type. The attribute values
	 * of double and date fields are converted here.
	 */
	private static void coerceAttributeTypes(FeatureSet set, List<Field> fields)
	{
		if (set == null || fields == null)
		{
			return;
		}

		// Nothing to convert when there are no graphics; getGraphics copies the list on each call.
		if ((set.getGraphics() == null) || set.getGraphics().length < 1)
		{
			return;
		}

		for (Field field : fields)
		{

			if (field.getFieldType() == Field.esriFieldTypeDouble)
			{
				String name = field.getName();
				for (Graphic graphic : set.getGraphics())
				{
					Object val = graphic.getAttributeValue(name);
					if (val != null && !(val instanceof Double))
					{
						// Any non-Double value is parsed from its string form. An Integer 5
						// becomes 5.0 and the string "3.5" becomes 3.5, while a non-numeric string
						// makes the Double constructor throw NumberFormatException.
						Double newValue = new Double(val.toString());
						graphic.replaceAttribute(name, newValue);
					}
				}
			}
			else if (field.getFieldType() == Field.esriFieldTypeDate)
			{
				// Convert to long
				String name = field.getName();
				for (Graphic graphic : set.getGraphics())
				{
					Object val = graphic.getAttributeValue(name);
					// Only Integer values are widened. An Integer 1000 becomes the Long 1000, and
					// values that are already Long, or are strings, are left as they are.
					if (val != null && val instanceof Integer)
					{
						Long newValue = new Long(val.toString());
						graphic.replaceAttribute(name, newValue);
					}
				}
			}
		}
	}

	@Override
    public String toString()
	{
		// Only the display field, geometry type, spatial reference and graphics appear; fields,
		// aliases and IDs are left out.
		return "FeatureSet [displayFieldName=" + displayFieldName + ",\n geometryType=" + geometryType
                + ", spatialReference=" + spatialReference + ",\n graphics=" + Arrays.toString(getGraphics()) + "]";
	}

	/**
	 * Keys are written in a fixed order, and each optional key is written only when it has a
	 * value. objectIds here is the field as it stands, so IDs that getObjectIds has not yet
	 * computed are not written.
	 */
	public static final String toJson(FeatureSet featureSet) throws Exception
	{
        StringWriter writer = new StringWriter();
		JsonGenerator jsonGenerator = JsonUtils.createGenerator(writer);
		jsonGenerator.writeStartObject();
        if (featureSet.objectIdFieldName != null)
        {
            jsonGenerator.writeStringField("objectIdFieldName", featureSet.objectIdFieldName);
		}
        if (featureSet.getGeometryType() != null) {
            jsonGenerator.writeStringField("geometryType", JsonUtils.geometryTypeToName(featureSet.getGeometryType()));
        }
        else if(featureSet.graphics != null && featureSet.graphics.size() > 0)
        {
            jsonGenerator.writeStringField("geometryType",
                    JsonUtils.geometryTypeToName(featureSet.graphics.get(0).getGeometry().getType()));
        }
        SpatialReference spatialReference = featureSet.getSpatialReference();
        if (spatialReference != null) {
			jsonGenerator.writeFieldName("spatialReference");
			jsonGenerator.writeStartObject();
            // A positive ID is written as wkid; otherwise the spatial reference's text is written
            // as wkt.
            if (spatialReference.getID() > 0) {
				jsonGenerator.writeNumberField("wkid", spatialReference.getID());
			}
            else {
				jsonGenerator.writeStringField("wkt", spatialReference.getText());
			}
			jsonGenerator.writeEndObject();
		}
        if (featureSet.displayFieldName != null) {
            jsonGenerator.writeStringField("displayFieldName", featureSet.displayFieldName);
		}
        if (featureSet.fieldAliases != null && featureSet.fieldAliases.size() > 0) {
			jsonGenerator.writeFieldName("fieldAliases");
            // The alias map is turned into JSON text first and inserted raw, so it is written
            // without further escaping by this generator.
            jsonGenerator.writeRawValue(JsonUtils.toJsonObject(featureSet.fieldAliases));
		}
		// array of fields for the graphics
        if (featureSet.fields != null && featureSet.fields.size() > 0) {
			jsonGenerator.writeArrayFieldStart("fields");
            for (Field f : featureSet.fields) {
				String json = Field.toJson(f);
				jsonGenerator.writeRawValue(json);
			}
			jsonGenerator.writeEndArray();
		}
		// object ids
        if (featureSet.objectIds != null && featureSet.objectIds.length > 0) {
			jsonGenerator.writeArrayFieldStart("objectIds");
            // Unboxes each Integer, so a null element in the array throws NullPointerException.
            for (int objectid : featureSet.objectIds)
            {
				jsonGenerator.writeNumber(objectid);
			}
			jsonGenerator.writeEndArray();
		}
		// features
        if (featureSet.graphics != null && featureSet.graphics.size() > 0) {
			jsonGenerator.writeArrayFieldStart("features");
            for (Graphic graphic : featureSet.graphics)
            {
				// Every feature is written with the set's spatial reference, which may be null.
				String json = JsonUtils.graphicToJson(graphic, spatialReference);
				jsonGenerator.writeRawValue(json);
			}
			jsonGenerator.writeEndArray();
		}
		jsonGenerator.writeEndObject();
		// Closing the generator flushes it into the StringWriter; reading the writer before this
		// could return partial text.
		jsonGenerator.close();
		return writer.toString();
	}

    /**
     * @serialData The serial data contains the serializable fields of the class {@link FeatureSet}
     *             followed by the field aliases map.
     */
	private void writeObject(ObjectOutputStream s) throws IOException
	{
		// The alias map is transient, so it is written after the default fields. readObject must
		// read it back in the same position.
		s.defaultWriteObject();

		JsonUtils.writeMap(s,this.fieldAliases);
	}

	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
	{
		s.defaultReadObject();

		this.fieldAliases = JsonUtils.readMap(s);
	}


    @Override
    public int hashCode()
	{
		// Uses the same four fields as equals, so equal sets get equal hash codes.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((displayFieldName == null) ? 0 : displayFieldName.hashCode());
		result = prime * result + ((graphics == null) ? 0 : graphics.hashCode());
		result = prime * result + ((geometryType == null) ? 0 : geometryType.hashCode());
		result = prime * result + ((spatialReference == null) ? 0 : spatialReference.hashCode());
		return result;
	}

    @Override
    public boolean equals(Object obj)
	{
		// Equality considers only the display field name, graphics, geometry type and spatial
		// reference. Two sets that differ only in fields, aliases or object IDs are equal.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FeatureSet other = (FeatureSet) obj;
		if (displayFieldName == null)
		{
			if (other.displayFieldName != null)
				return false;
		}
		else if (!displayFieldName.equals(other.displayFieldName))
			return false;
		if (graphics == null)
		{
			if (other.graphics != null)
				return false;
		}
		else if (!graphics.equals(other.graphics))
			return false;
		if (geometryType == null)
		{
			if (other.geometryType != null)
				return false;
		}
		else if (!geometryType.equals(other.geometryType))
			return false;
		if (spatialReference == null)
		{
			if (other.spatialReference != null)
				return false;
		}
		else if (!spatialReference.equals(other.spatialReference))
			return false;
		return true;
	}

}
