/*
 * Describes one attribute field: its name, alias, type, editability, nullability, length and
 * optional domain. The type is kept both as its JSON string and as an int code, and toFieldType
 * and toEsriFieldType convert between the two, giving -1 or null for an unknown value. fromJson
 * reads a field from a JSON object and toJson writes one back. toJson never writes nullable, and
 * writes editable and length only when they differ from their defaults.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.io.Serializable;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The Field contains information about an attribute field for a feature set.
 * 
 */
public class Field implements Serializable
{

	private static final long serialVersionUID = 1L;
	/**
     * The 32 bit integer field type.
     */
	public static final int esriFieldTypeInteger = 10;
	/**
     * A 16-bit integer.
     */
	public static final int esriFieldTypeSmallInteger = 20;
	/**
     * The double float field type.
     */
	public static final int esriFieldTypeDouble = 30;
	/**
     * The float field type.
     */
	public static final int esriFieldTypeSingle = 40;
	/**
	 * Checked by FeatureSet coercion, which turns Integer values of date fields into Long.
	 */
	public static final int esriFieldTypeDate = 50;
	/**
     * The string field type.
     */
	public static final int esriFieldTypeString = 60;
	/**
     * The geometry field type.
     */
	public static final int esriFieldTypeGeometry = 70;
	/**
     * The object id field type.
     */
	public static final int esriFieldTypeOID = 80;
	/**
	 * The codes continue in steps of ten; toFieldType and toEsriFieldType must list every constant
	 * to keep the two mappings inverse.
	 */
	public static final int esriFieldTypeBlob = 90;
	public static final int esriFieldTypeGlobalID = 100;
	public static final int esriFieldTypeGUID = 110;
	public static final int esriFieldTypeRaster = 120;
	public static final int esriFieldTypeXML = 130;

	/**
	 * The JSON type names, each paired with an int code above.
	 */
	private static final String TYPE_NAME_INTEGER = "esriFieldTypeInteger";
	private static final String TYPE_NAME_SMALL_INTEGER = "esriFieldTypeSmallInteger";
	private static final String TYPE_NAME_DOUBLE = "esriFieldTypeDouble";
	private static final String TYPE_NAME_SINGLE = "esriFieldTypeSingle";
	private static final String TYPE_NAME_STRING = "esriFieldTypeString";
	private static final String TYPE_NAME_DATE = "esriFieldTypeDate";
	private static final String TYPE_NAME_GEOMETRY = "esriFieldTypeGeometry";
	private static final String TYPE_NAME_OID = "esriFieldTypeOID";
	private static final String TYPE_NAME_BLOB = "esriFieldTypeBlob";
	private static final String TYPE_NAME_GLOBAL_ID = "esriFieldTypeGlobalID";
	private static final String TYPE_NAME_GUID = "esriFieldTypeGUID";
	private static final String TYPE_NAME_RASTER = "esriFieldTypeRaster";
	private static final String TYPE_NAME_XML = "esriFieldTypeXML";

	/**
     * The field name.
     */
	private String name;
	/**
     * The field alias.
     */
	private String alias;
	/**
     * Name of the ESRI data type.
     */
	private String type;
	/**
     * An int version of the data type.
     */
	private int fieldType;
	/**
     * Indicate the field is editable.
     */
	private boolean editable;
	/**
     * Indicate the field is nullable.
     */
	private boolean nullable = true;
	/**
     * Indicate the length of the field.
     */
	private int length;
	/**
     * The domain.
     */
	private Domain domain = null; // null means not set

	/**
     * The parameter-less constructor.
     */
	public Field()
	{
	}

	/**
     * Constructor for Field instance.
     *
     * @param name          The field name.
     * @param alias         The field alias.
     * @param type          The field ESRI type.
     * @throws Exception
     */
	public Field(String name, String alias, String type) throws Exception
	{
		// Delegates with no domain.
		this(name, alias, type, null);
	}

	/**
     * Constructor for Field instance.
     *
     * @param name          The field name.
     * @param alias         The field alias.
     * @param type          The field ESRI type.
     * @param domain        The field's domain.
     * @throws Exception
     */
	public Field(String name, String alias, String type, Domain domain) throws Exception
	{
		this.name = name;
		// A null name makes this equals call throw NullPointerException; an empty name throws
		// EsriServiceException.
		if (this.name.equals(""))
			throw new EsriServiceException("Field Name Empty Exception");
		this.alias = alias;
		this.type = type;
		// An unknown type string maps to -1, which makes the constructor throw.
		fieldType = toFieldType(type);
		if (fieldType < 0)
			throw new EsriServiceException("Invalid field type: " + type);
		this.domain = domain;
	}

	/**
     * Returns the field name.
     *
     * @return The field name.
     */
    public String getName()
	{
		return name;
	}
	@Override
    public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("Field [");
        if (name != null)
            builder.append("name=").append(name).append(", ");
        if (alias != null)
            builder.append("alias=").append(alias).append(", ");
        if (type != null)
            builder.append("type=").append(type).append(", ");
        // These three values are always printed; null name, alias, type and domain are left out.
        builder.append("type_int=").append(fieldType)
                .append(", editable=").append(editable)
                .append(", length=").append(length).append(", ");
        if (domain != null)
            builder.append("domain=").append(domain);
		builder.append("]");
		return builder.toString();
	}

	/**
     * Returns the alias of the field.
     *
     * @return The field alias.
     */
    public String getAlias()
	{
		return alias;
	}

	/**
     * Returns the integer field type.
     *
     * @return The integer field type.
     */
    public int getFieldType()
	{
		return fieldType;
	}

	/**
     * Returns if the field is editable.
     *
     * @return If the field is editable.
     */
    public boolean isEditable()
	{
		return editable;
	}

	/**
     * Indicate if the field is nullable
     *
     * @return If the field is nullable
     */
	public boolean isNullable()
	{
		return nullable;
	}

	/**
     * Get the length of the field
     *
     * @return The field length
     */
	public int getLength()
	{
		return length;
	}

    /**
     * Set the length of the field
     */
	void setLength(int length)
	{
		this.length = length;
	}

	/**
     * Get the domain of the field, if it has one.
     *
     * @return The field's domain
     */
	public Domain getDomain()
	{
		return domain;
	}

	public static Field fromJson(JsonParser jsonParser) throws Exception
	{
		// The caller must be on the opening brace; otherwise null is returned.
		if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT)
			return null;
		Field field = new Field();
		while (jsonParser.nextToken() != JsonToken.END_OBJECT)
		{
			String fieldname = jsonParser.getCurrentName();
			// Steps onto the value; each recognized key then reads it with the matching parser
			// call.
			jsonParser.nextToken();
			if ("name".equals(fieldname))
			{
				field.name = jsonParser.getText();
			}
			else if ("type".equals(fieldname))
			{
				// Both forms of the type are set from one key, and an unknown name gives fieldType
				// -1.
				field.type = jsonParser.getText();
				field.fieldType = toFieldType(field.type);
			}
			else if ("alias".equals(fieldname))
			{
				field.alias = jsonParser.getText();
			}
			else if ("editable".equals(fieldname))
			{
				field.editable = jsonParser.getBooleanValue();
			}
			else if ("nullable".equals(fieldname))
			{
				field.nullable = jsonParser.getBooleanValue();
			}
			else if ("length".equals(fieldname))
			{
				// A missing length stays 0, which toJson treats as no length.
				field.length = jsonParser.getIntValue();
			}
			else if ("domain".equals(fieldname))
			{
				// Domain.fromJson starts on the value token.
				field.domain = Domain.fromJson(jsonParser);
			}
			else
			{
				jsonParser.skipChildren();
			}
		}
		return field;
	}

	/**
	 * Serialize a single Field object to JSON.
	 * @param field the field to serialize.
	 */
	public static String toJson(Field field) throws Exception
	{
		StringWriter writer = new StringWriter();
		JsonGenerator jg = JsonUtils.createGenerator(writer);
		jg.writeStartObject();
		// Name, alias and type are always written, even when null.
		jg.writeStringField("name", field.name);
		jg.writeStringField("alias", field.alias);
		jg.writeStringField("type", field.type);
		// Only true is written, since false is the default a reader assumes.
		if (field.editable)
		{
			jg.writeBooleanField("editable", field.editable);
		}
		// Zero or negative lengths are left out.
		if (field.length > 0)
		{
			jg.writeNumberField("length", field.length);
		}
		if (field.domain != null)
		{
			jg.writeFieldName("domain");
			jg.writeRawValue(Domain.toJson(field.domain));
		}
		jg.writeEndObject();
		jg.close();
		return writer.toString();
	}

	/*
	 * Convert ESRI field type string to an integer.
	 */
	public static int toFieldType(String esriFieldType)
	{
		// Exact, case-sensitive matching; null or any unlisted string falls through to -1.
		if (TYPE_NAME_INTEGER.equals(esriFieldType))
			return esriFieldTypeInteger;
		if (TYPE_NAME_SMALL_INTEGER.equals(esriFieldType))
			return esriFieldTypeSmallInteger;
		if (TYPE_NAME_DOUBLE.equals(esriFieldType))
			return esriFieldTypeDouble;
		if (TYPE_NAME_SINGLE.equals(esriFieldType))
			return esriFieldTypeSingle;
		if (TYPE_NAME_STRING.equals(esriFieldType))
			return esriFieldTypeString;
		if (TYPE_NAME_DATE.equals(esriFieldType))
			return esriFieldTypeDate;
		if (TYPE_NAME_GEOMETRY.equals(esriFieldType))
			return esriFieldTypeGeometry;
		if (TYPE_NAME_OID.equals(esriFieldType))
			return esriFieldTypeOID;
		if (TYPE_NAME_BLOB.equals(esriFieldType))
			return esriFieldTypeBlob;
		if (TYPE_NAME_GLOBAL_ID.equals(esriFieldType))
			return esriFieldTypeGlobalID;
		if (TYPE_NAME_GUID.equals(esriFieldType))
			return esriFieldTypeGUID;
		if (TYPE_NAME_RASTER.equals(esriFieldType))
			return esriFieldTypeRaster;
		if (TYPE_NAME_XML.equals(esriFieldType))
			return esriFieldTypeXML;

		// -1 marks an unknown type; the constructor treats any negative value as invalid.
		return -1;
	}

	/**
	 * Converts integer field type to the ESRI field type string.
	 * @param esriFieldType the field type as integer
	 * @return The field type as string.
	 */
	public static String toEsriFieldType(int esriFieldType)
	{
		// The inverse of toFieldType. For example, 30 gives esriFieldTypeDouble, which toFieldType
		// turns back into 30.
		if (esriFieldTypeInteger == esriFieldType)
			return TYPE_NAME_INTEGER;
		if (esriFieldTypeSmallInteger == esriFieldType)
			return TYPE_NAME_SMALL_INTEGER;
		if (esriFieldTypeDouble == esriFieldType)
			return TYPE_NAME_DOUBLE;
		if (esriFieldTypeSingle == esriFieldType)
			return TYPE_NAME_SINGLE;
		if (esriFieldTypeString == esriFieldType)
			return TYPE_NAME_STRING;
		if (esriFieldTypeDate == esriFieldType)
			return TYPE_NAME_DATE;
		if (esriFieldTypeGeometry == esriFieldType)
			return TYPE_NAME_GEOMETRY;
		if (esriFieldTypeOID == esriFieldType)
			return TYPE_NAME_OID;
		if (esriFieldTypeBlob == esriFieldType)
			return TYPE_NAME_BLOB;
		if (esriFieldTypeGlobalID == esriFieldType)
			return TYPE_NAME_GLOBAL_ID;
		if (esriFieldTypeGUID == esriFieldType)
			return TYPE_NAME_GUID;
		if (esriFieldTypeRaster == esriFieldType)
			return TYPE_NAME_RASTER;
		if (esriFieldTypeXML == esriFieldType)
			return TYPE_NAME_XML;

		// Codes outside the listed constants give null.
		return null;
	}
}
