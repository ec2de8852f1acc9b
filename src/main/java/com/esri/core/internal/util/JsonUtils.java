/*
 * Converts between Jackson JSON and the library's own objects: attribute maps, geometries,
 * graphics, renderers, symbols, colors, sizes and number arrays, plus a few string-joining
 * helpers. Every member is static. One JsonFactory is shared by createGenerator and the String and
 * InputStream createParser overloads, and one ObjectMapper is shared by readTree, readRenderer and
 * readSymbol. readAttributes, readGraphic, readTimeZone and the array readers expect the caller to
 * have put the parser on the opening token of their value, and they stop on the matching closing
 * token so the caller can go on with nextToken. Renderer and symbol classes are chosen from the
 * JSON "type" string and built by reflection.
 */
package com.esri.core.internal.util;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Geometry.Type;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.FeatureTemplate.DRAWING_TOOL;
import com.esri.core.map.Graphic;
import com.esri.core.renderer.Renderer;
import com.esri.core.symbol.Symbol;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonParser.Feature;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.MappingJsonFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;

/**
 * Json Utility class
 */
public class JsonUtils implements Serializable {
    /**
     * Fixed value for Java serialization; the class itself holds no instance fields.
     */
    private static final long serialVersionUID = 1L;

    /**
     * mapper reference
     */
    static final ObjectMapper mapper = new ObjectMapper();

    /**
     * JsonFactory reference
     */
    public static final JsonFactory jsonFactory = new JsonFactory();

    /**
     * Constant ESRI geometry point type
     */
    private static final String ESRI_POINT_TYPE = "esriGeometryPoint";
    /**
     * Constant ESRI geometry multipoint type
     */
    private static final String ESRI_MULTIPOINT_TYPE = "esriGeometryMultipoint";
    /**
     * Constant ESRI geometry polyline type
     */
    private static final String ESRI_POLYLINE_TYPE = "esriGeometryPolyline";
    /**
     * Constant ESRI geometry polygon type
     */
    private static final String ESRI_POLYGON_TYPE = "esriGeometryPolygon";
    /**
     * Constant ESRI geometry envelope type
     */
    private static final String ESRI_ENVELOPE_TYPE = "esriGeometryEnvelope";

    /**
     * attribute constant
     */
    private static final int TYPE_STRING = 0;
    /**
     * Type codes for the "t" field of the attribute array that encodeAttributes writes and
     * parseAttributes reads. They are part of the stored text, so renumbering one breaks reading
     * text produced earlier. Codes 8 and 9 are not used, and parseAttributes treats any unknown
     * code like TYPE_STRING.
     */
    private static final int TYPE_INTEGER = 1;
    private static final int TYPE_DOUBLE = 2;
    private static final int TYPE_LONG = 3;
    private static final int TYPE_BOOLEAN = 4;
    private static final int TYPE_FLOAT = 5;
    private static final int TYPE_DATE = 6;
    private static final int TYPE_CALENDAR = 7;
    /**
     * encodeAttributes writes this code only for a null value; parseAttributes stores null for any
     * entry whose "v" is null, whatever its code.
     */
    private static final int TYPE_NULL = 10;

    /**
     * Parses the feature attribute information.<br/>
     *
     * Example of LinkedHashMap returned (Mapping of &lt;String Key, Object Value&gt;):
     * <ul>
     * <li>{FacilityID=FAC-1, F_ADMIN3=North, F_Rank=10}</li><li>{FacilityID=FAC-2,
     * F_ADMIN3=North, F_Rank=5}</li><li>{FacilityID=FAC-3, F_ADMIN3=North,
     * F_Rank=7}</li></ul>
     *
     * <br>In this case, FacilityID and F_ADMIN3 are String formatted, while
     * F_Rank is a Integer formatted attribute
     *
     *
     * @param str the attribute string
     * @return the Map object <String(name of attribute), Object(value)>
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseAttributes(String str) {
        // LinkedHashMap keeps the entries in array order, so re-encoding with encodeAttributes
        // lists them in the same order. Null input returns this empty map.
        Map<String, Object> attributes = new LinkedHashMap<String, Object>();
        if (str == null)
            return attributes;

        JsonParser jsonParser = null;

        try {
            // Any failure to build the parser prints the trace and returns the empty map rather
            // than throwing.
            jsonParser = createParser(str);
        } catch (IOException e2) {
            e2.printStackTrace();
            return attributes;
        } catch (Exception e) {
            e.printStackTrace();
            return attributes;
        }

        String attributeName = null;
        String value = null;
        int attributeType = -1;
        // Possible results: an empty map for null or unreadable input, null when the text does not
        // start with an array, otherwise the entries read before any error. Parse errors are
        // printed and swallowed.
        try {
            // Start of array
            if (jsonParser.getCurrentToken() == null) {
                // A fresh parser has no current token, so the first nextToken must give
                // START_ARRAY; anything else returns null instead of a map.
                if (jsonParser.nextToken() != JsonToken.START_ARRAY)
                    return null;
            }
            else if (jsonParser.getCurrentToken() != JsonToken.START_ARRAY)
                return null;

            // Not end of array yet
            while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                // Reset for each array element so nothing carries over from the previous entry.
                // Each element is expected to be an object like {"n":"F_Rank","v":"10","t":1}.
                attributeName = null;
                value = null;
                attributeType = -1;
                // Not end of single object
                while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                    // Inside this loop the token is a FIELD_NAME; nextToken moves to its value,
                    // which the branches below read or skip.
                    String fieldName = jsonParser.getCurrentName();
                    JsonToken token = jsonParser.nextToken();
                    if ("n".equals(fieldName)) {
                        attributeName = jsonParser.getText();
                    }
                    else if ("v".equals(fieldName)) {
                        if (token == JsonToken.VALUE_NULL) {
                            value = null;
                        }
                        else {
                            value = jsonParser.getText();
                        }
                    }
                    else if ("t".equals(fieldName)) {
                        // "t" is read as a number, so the code must be a JSON integer, not a
                        // quoted string.
                        attributeType = jsonParser.getIntValue();
                    }
                    else {
                        // Fields other than n, v and t are skipped whole, nested content included,
                        // so the parser stays aligned on the next field name.
                        jsonParser.skipChildren();
                    }

                    // This check runs after every field, not once per object, so an entry can be
                    // stored more than once and the last put wins. For field order n, t, v: after
                    // "t" the value is still null, so null is stored; after "v" the parsed value
                    // replaces it. For order n, v, t there is a single put, after "t".
                    if (attributeName != null && attributeType != -1) {
                        if (value == null) {
                            attributes.put(attributeName, null);
                            // continue moves to the next field of the same object. With order n,
                            // t, v the null stored here is replaced once "v" is read.
                            continue;
                        }

                        // Valid name value pair
                        switch (attributeType) {
                            // The text in "v" is converted by the code in "t". For example "10"
                            // with code 1 becomes Integer 10, and "1300000000000" with code 6
                            // becomes a Date that many milliseconds after the epoch. Text that
                            // does not parse as the given number type throws
                            // NumberFormatException. The outer catch prints it, and the read ends
                            // with the entries stored so far.
                            case TYPE_LONG:
                                attributes.put(attributeName, new Long(Long.parseLong(value)));
                                break;
                            case TYPE_INTEGER:
                                attributes.put(attributeName, new Integer(Integer.parseInt(value)));
                                break;
                            case TYPE_FLOAT:
                                attributes.put(attributeName, new Float(Float.parseFloat(value)));
                                break;
                            case TYPE_DOUBLE:
                                attributes.put(attributeName, new Double(Double.parseDouble(value)));
                                break;
                            case TYPE_BOOLEAN:
                                // new Boolean(String) gives true only for "true", ignoring case;
                                // any other text, such as "1", gives false.
                                attributes.put(attributeName, new Boolean(value));
                                break;
                            case TYPE_DATE:
                                attributes.put(attributeName, new Date(Long.parseLong(value)));
                                break;
                            case TYPE_CALENDAR:
                                // The Calendar takes the default time zone and locale, and its
                                // time comes from the milliseconds in "v".
                                Calendar c = Calendar.getInstance();
                                c.setTimeInMillis(Long.parseLong(value));
                                attributes.put(attributeName, c);
                                break;
                            // A non-null value tagged TYPE_NULL is kept as its text.
                            case TYPE_NULL:
                                attributes.put(attributeName, value);
                                break;
                            case TYPE_STRING:
                                attributes.put(attributeName, value);
                                break;
                            // Any other code keeps the raw text, the same as TYPE_STRING.
                            default:
                                // String
                                attributes.put(attributeName, value);
                                break;
                        }// end switch
                    }// end if
                }// end inner while
            }// end outer while
        }// end try block
        catch (JsonParseException jpe) {
            jpe.printStackTrace();
        }
        catch (JsonProcessingException jpe2) {
            jpe2.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (Exception e1) {
            e1.printStackTrace();
        }
        // After a caught error, the map holds the entries completed up to that point.
        return attributes;
    }

    /**
     * Encodes the feature attribute information to JSON string<br/>
     *
     * The type of each value is decided by instanceof checks.
     *
     * @param attributes Map of individual attributes
     * @return the JSON string
     */
    public static String encodeAttributes(Map<String, Object> attributes) {
        StringWriter sw = null;
        // A null or empty map leaves sw null, so the method returns null rather than "[]".
        if (attributes != null && !attributes.isEmpty()) {
            sw = new StringWriter();
            JsonGenerator jg = null;
            String attributeName = null;
            Object value = null;
            try {
                // The output is one array with one object per entry, in key iteration order; for
                // example {a=5} gives [{"n":"a","v":"5","t":1}]. Every non-null value goes into
                // "v" as a string, and parseAttributes restores its type from "t".
                jg = JsonUtils.createGenerator(sw);
                jg.writeStartArray();
                Iterator<String> iter = attributes.keySet().iterator();
                while (iter.hasNext()) {
                    jg.writeStartObject();
                    attributeName = iter.next();
                    value = attributes.get(attributeName);
                    jg.writeFieldName("n");
                    jg.writeString(attributeName);
                    jg.writeFieldName("v");
                    if (value != null) {
                        // The instanceof chain takes the first match. A value of a type not listed
                        // falls to the final else and is stored as its String.valueOf text with
                        // TYPE_STRING, so it is read back as a String.
                        if (value instanceof Double) {
                            jg.writeString(value.toString());
                            jg.writeFieldName("t");
                            jg.writeObject(new Integer(TYPE_DOUBLE));
                        }
                        else if (value instanceof Float) {
                            jg.writeString(value.toString());
                            jg.writeFieldName("t");
                            jg.writeObject(new Integer(TYPE_FLOAT));
                        }
                        else if (value instanceof Integer) {
                            jg.writeString(value.toString());
                            jg.writeFieldName("t");
                            jg.writeObject(new Integer(TYPE_INTEGER));
                        }
                        else if (value instanceof Long) {
                            jg.writeString(value.toString());
                            jg.writeFieldName("t");
                            jg.writeObject(new Integer(TYPE_LONG));
                        }
                        else if (value instanceof Boolean) {
                            jg.writeString(value.equals(Boolean.TRUE) ? "true" : "false");
                            jg.writeFieldName("t");
                            jg.writeObject(new Integer(TYPE_BOOLEAN));
                        }
                        else if (value instanceof String) {
                            jg.writeString(String.valueOf(value));
                            jg.writeFieldName("t");
                            jg.writeObject(new Integer(TYPE_STRING));
                        }
                        else if (value instanceof Date) {
                            // Date and Calendar are stored as epoch milliseconds, which is what
                            // parseAttributes parses with Long.parseLong for TYPE_DATE and
                            // TYPE_CALENDAR.
                            jg.writeString(String.valueOf(((Date) value).getTime()));
                            jg.writeFieldName("t");
                            jg.writeObject(new Integer(TYPE_DATE));
                        }
                        else if (value instanceof Calendar) {
                            jg.writeString(String.valueOf(((Calendar) value).getTimeInMillis()));
                            jg.writeFieldName("t");
                            jg.writeObject(new Integer(TYPE_CALENDAR));
                        }
                       else {
                           jg.writeString(String.valueOf(value));
                           jg.writeFieldName("t");
                           jg.writeObject(new Integer(TYPE_STRING));
                       }
                    }
                    else {
                        // The cast selects the String overload, which writes JSON null for "v".
                        jg.writeString((String) null);
                        jg.writeFieldName("t");
                        jg.writeObject(new Integer(TYPE_NULL));
                    }

                    jg.writeEndObject();
                }
                jg.writeEndArray();
            }
            catch (JsonGenerationException e) {
                // Setting sw to null makes the method return null on any generation error, even if
                // part of the array was already written.
                sw = null;
                e.printStackTrace();
            }
            catch (JsonProcessingException e) {
                sw = null;
                e.printStackTrace();
            }
            catch (IOException e) {
                sw = null;
                e.printStackTrace();
            }
            finally {
                // The generator is closed on every path, which flushes its buffered output into sw
                // before the buffer is read for the return value.
                if (jg != null) {
                    try {
                        jg.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return sw == null ? null : sw.getBuffer().toString();
    }

    /**
     * Checks whether two spatial references are equivalent. Web Mercator
     * WKIDs are treated as equal to each other.
     */
    public static final boolean isSameSpatialReference(SpatialReference sr1, SpatialReference sr2) {
        // The same reference, including both being null, counts as equal; if only one is null they
        // are not.
        if (sr1 == sr2)
            return true;

        if (sr1 == null || sr2 == null)
            return false;

        // WKIDs are compared only when both are positive; IDs of 0 or below fall through to the
        // text comparison. For example, 102100 and 3857 are both Web Mercator and match, while
        // 4326 and 3857 go on to compare texts.
        if (sr1.getID() > 0 && sr2.getID() > 0) {
            if (sr1.getID() == sr2.getID())
                return true;

            if (isWebMercatorWkid(sr1.getID()) && isWebMercatorWkid(sr2.getID()))
                return true;
        }

        // Once the IDs have not matched, the texts decide; if either text is null, the references
        // count as different.
        if (sr1.getText() != null && sr2.getText() != null) {
            if (sr1.getText().equals(sr2.getText()))
                return true;

            return false;
        }

        return false;
    }

    /**
     * These four WKIDs are treated as one Web Mercator system by isSameSpatialReference; adding an
     * ID here changes its results.
     */
    private static final boolean isWebMercatorWkid(int wkid) {
        if (wkid == 102113 || wkid == 3785 || wkid == 102100 || wkid == 3857)
            return true;
        return false;
    }

    /**
     * Helper for json attributes
     *
     * @throws IOException
     */
    public static final void readAttributes(JsonParser jp, Map<String, Object> attributes) throws IOException {
        // Precondition: the parser is on the START_OBJECT of the attributes; otherwise the map is
        // left unchanged. The loop ends with the parser on the matching END_OBJECT.
        if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
            return;
        }

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldname = jp.getCurrentName();
            // Moves from the field name to its value token, which the branches below read.
            jp.nextToken();
            try {
                // The value type follows the JSON token: whole numbers become Integer, decimals
                // Double, true and false Boolean, null a null entry, and anything else the token's
                // text.
                if (jp.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
                    attributes.put(fieldname, jp.getIntValue());
                }
                else if (jp.getCurrentToken() == JsonToken.VALUE_NUMBER_FLOAT) {
                    attributes.put(fieldname, jp.getDoubleValue());
                }
                else if (jp.getCurrentToken() == JsonToken.VALUE_FALSE || jp.getCurrentToken() == JsonToken.VALUE_TRUE
                        ) {
                    attributes.put(fieldname, jp.getBooleanValue());
                }
                else if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
                    attributes.put(fieldname, null);
                }
                else {
                    attributes.put(fieldname, jp.getText());
                }
            }
            catch (JsonParseException pe) {
                // We allow numbers bigger than an integer to be extracted as a long
                if (jp.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
                    // Example: 3000000000 does not fit an int, so getIntValue fails on it, and the
                    // catch stores it as a Long.
                    long longValue = jp.getLongValue();
                    attributes.put(fieldname, longValue);
                }
                else {
                    // Other parse failures fall back to the token's text.
                    attributes.put(fieldname, jp.getText());
                }
            }
        }
    }

    /** Serialize Json text object* */
    public static final String toJsonObject(Map<String, Object> map) throws IOException {
        // A null or empty map returns null rather than "{}".
        if (map == null || map.isEmpty())
            return null;

        StringWriter sw = new StringWriter();
        JsonGenerator jg = createGenerator(sw);
        jg.writeStartObject();
        Iterator<Entry<String, Object>> iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<String, Object> entry = iter.next();
            // Entries with a null key are left out.
            if (entry.getKey() == null)
                continue;

            if (entry.getValue() == null) {
                jg.writeNullField(entry.getKey());
                continue;
            }

            // Integer, Float, Double and Boolean become JSON numbers and booleans. Every other
            // type, including Long and Date, is written as its toString text in quotes, so a Long
            // 5 comes out as "5", not 5.
            if (entry.getValue() instanceof Integer) {
                jg.writeNumberField(entry.getKey(), (Integer) entry.getValue());
                continue;
            }

            if (entry.getValue() instanceof Float) {
                jg.writeNumberField(entry.getKey(), (Float) entry.getValue());
                continue;
            }

            if (entry.getValue() instanceof Double) {
                jg.writeNumberField(entry.getKey(), (Double) entry.getValue());
                continue;
            }

            if (entry.getValue() instanceof Boolean) {
                jg.writeBooleanField(entry.getKey(), (Boolean) entry.getValue());
                continue;
            }

            jg.writeStringField(entry.getKey(), entry.getValue().toString());
        }

        jg.writeEndObject();
        // close flushes the generator into sw; without it the returned text could be incomplete.
        jg.close();
        return sw.toString();
    }

    /**
     * Writes the entry count, then each key and value in iteration order; readMap expects exactly
     * this layout. A null map is written as count 0, so it is read back as an empty map, not null.
     * Keys and values must be serializable for ObjectOutputStream.
     */
    public static final void writeMap(ObjectOutputStream out, Map<String, Object> attributes) throws IOException {
        if (attributes == null) {
            out.writeInt(0);
        }
        else {
            out.writeInt(attributes.size());
            Iterator<Entry<String, Object>> iter = attributes.entrySet().iterator();
            while (iter.hasNext()) {
                Entry<String, Object> entry = iter.next();
                out.writeObject(entry.getKey());
                out.writeObject(entry.getValue());
            }
        }
    }

    /**
     * Reads the count written by writeMap, then that many key and value pairs, casting each key to
     * String. A count of 0 or less gives an empty map. The LinkedHashMap keeps the order in which
     * the entries were written.
     */
    public static final Map<String, Object> readMap(ObjectInputStream in) throws IOException, ClassNotFoundException {
        Map<String, Object> attributes = new LinkedHashMap<String, Object>();
        int size = in.readInt();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                String key = (String) in.readObject();
                attributes.put(key, in.readObject());
            }
        }
        return attributes;
    }


    /**
     * Reads the whole value at the parser's position with the shared mapper; a null parser returns
     * null.
     */
    public static final JsonNode readTree(JsonParser jp) throws Exception {
        return jp == null ? null : getMapper().readTree(jp);
    }

    /**
     * If the parser has not been advanced yet, this consumes one token to inspect it, so the
     * caller must not call nextToken again before reading the object.
     */
    public static final boolean isStartObject(JsonParser jp) throws Exception {
        return (jp.getCurrentToken() == null) ? jp.nextToken() == JsonToken.START_OBJECT : jp.getCurrentToken() == JsonToken.START_OBJECT;
    }

    /**
     * A MappingJsonFactory generator carries an ObjectMapper as its codec, which writeObject uses
     * to serialize maps, lists and beans.
     */
    public static final String toJson(Object src) throws Exception {
        StringWriter sw = new StringWriter();
        JsonGenerator jg = new MappingJsonFactory().createJsonGenerator(sw);
        jg.writeObject(src);
        jg.close();
        sw.close();
        return sw.getBuffer().toString();
    }

    /**
     * The local mapper hides the static field, so each call uses a new ObjectMapper with default
     * settings rather than the shared one.
     */
    public static final String toJsonWithMapper(Object src) throws Exception {
        StringWriter sw = new StringWriter();
        ObjectMapper mapper = new ObjectMapper();
        JsonGenerator jg = new MappingJsonFactory().createJsonGenerator(sw);
        mapper.writeValue(jg, src);
        jg.close();
        sw.close();
        return sw.getBuffer().toString();
    }

    /**
     * Joins the String.valueOf text of each element. A null array returns null, an empty one
     * returns "", and a null delimiter means a single space. For example {1, 2, 3} with "," gives
     * "1,2,3", and a null element appears as "null".
     */
    public static final String join(Object[] a, String delim) throws Exception {
        StringBuilder sb = null;
        if (a != null) {
            sb = new StringBuilder();
            boolean first = true;
            for (Object cur : a) {
                if (first) {
                    first = false;
                }
                else {
                    sb.append(delim == null ? " " : delim);
                }

                sb.append(cur);
            }
        }

        return sb == null ? null : sb.toString();
    }

    /**
     * Returns the geometry together with the spatial reference that GeometryEngine parsed with it.
     */
    public static final MapGeometry readMapGeometry(JsonParser jp) {
        return GeometryEngine.jsonToGeometry(jp);
    }

    /**
     * Same parse as readMapGeometry, but the spatial reference is dropped; a null result from
     * GeometryEngine gives null.
     */
    public static final Geometry readGeometry(JsonParser jp) {
        MapGeometry ge = GeometryEngine.jsonToGeometry(jp);
        return ge == null ? null : ge.getGeometry();
    }

    /**
     * Maps the geometry type strings to Geometry.Type; null or an unknown name gives null.
     */
    public static final Type geometryTypeFromName(String name) {
        if (JsonUtils.ESRI_POINT_TYPE.equals(name)) {
            return Geometry.Type.POINT;
        }
        else if (JsonUtils.ESRI_MULTIPOINT_TYPE.equals(name)) {
            return Geometry.Type.MULTIPOINT;
        }
        else if (JsonUtils.ESRI_POLYLINE_TYPE.equals(name)) {
            return Geometry.Type.POLYLINE;
        }
        else if (JsonUtils.ESRI_POLYGON_TYPE.equals(name)) {
            return Geometry.Type.POLYGON;
        }
        else if (JsonUtils.ESRI_ENVELOPE_TYPE.equals(name)) {
            return Geometry.Type.ENVELOPE;
        }
        return null;
    }

    /**
     * Inverse of geometryTypeFromName. Null, and types with no name here such as LINE, give null.
     */
    public static final String geometryTypeToName(Type type) {
        String name = null;
        if (Geometry.Type.POINT.equals(type)) {
            name = JsonUtils.ESRI_POINT_TYPE;
        }
        else if (Geometry.Type.MULTIPOINT.equals(type)) {
            name = JsonUtils.ESRI_MULTIPOINT_TYPE;
        }
        else if (Geometry.Type.POLYLINE.equals(type)) {
            name = JsonUtils.ESRI_POLYLINE_TYPE;
        }
        else if (Geometry.Type.POLYGON.equals(type)) {
            name = JsonUtils.ESRI_POLYGON_TYPE;
        }
        else if (Geometry.Type.ENVELOPE.equals(type)) {
            name = JsonUtils.ESRI_ENVELOPE_TYPE;
        }
        return name;
    }


    /**
     * Reads the whole renderer object first, then builds the class named by its "type"; a missing
     * or unknown type returns null. Classes are loaded by name and built through a constructor
     * taking the JsonNode, so that constructor must exist or the reflection exception goes to the
     * caller.
     */
    public static final Renderer<?> readRenderer(JsonParser jp) throws Exception {
        Renderer<?> renderer = null;

        JsonNode jsonNode = getMapper().readTree(jp);
        JsonNode type = jsonNode != null ? jsonNode.get("type") : null;
        if (type != null) {
            String name = type.getTextValue();
            if ("simple".equals(name)) {
                Constructor<?> c = Class.forName("com.esri.core.renderer.SimpleRenderer").getConstructor(new Class[] { JsonNode.class });
                renderer = (Renderer<?>) c.newInstance(jsonNode);
            }
            else if ("uniqueValue".equals(name)) {
                Constructor<?> c = Class.forName("com.esri.core.renderer.UniqueValueRenderer").getConstructor(new Class[] { JsonNode.class });
                renderer = (Renderer<?>) c.newInstance(jsonNode);
            }
            else if ("classBreaks".equals(name)) {
                Constructor<?> c = Class.forName("com.esri.core.renderer.ClassBreaksRenderer").getConstructor(new Class[] { JsonNode.class });
                renderer = (Renderer<?>) c.newInstance(jsonNode);
            }
            else if (!PlatformInfo.getInstance().isSE() && "dictionary".equals(name)) {
                // Outside SE the dictionary renderer is built from a native handle
                JsonNode handle = jsonNode != null ? jsonNode.get("handle") : null;
                // On platforms other than SE, the JSON must carry a numeric "handle", which is
                // passed as a Long. getDeclaredConstructor and setAccessible also reach a
                // constructor that is not public. Without a handle the method returns null.
                if (handle == null)
                    return null;

                Constructor<?> c = Class.forName("com.esri.core.renderer.DictionaryRenderer").getDeclaredConstructor(new Class[] { Long.class });
                c.setAccessible(true);
                renderer = (Renderer<?>) c.newInstance(new Long(handle.getLongValue()));
            }
            else if (PlatformInfo.getInstance().isSE() && "dictionary".equals(name)) {
                // On SE the dictionary renderer is built from the JsonNode, like the other
                // renderers, through a declared constructor made accessible.
                Constructor<?> c = Class.forName("com.esri.core.renderer.DictionaryRenderer").getDeclaredConstructor(new Class[] { JsonNode.class });
                c.setAccessible(true);
                renderer = (Renderer<?>) c.newInstance(jsonNode);
            }
        }

        return renderer;
    }


    /**
     * Reads the whole symbol object with the shared mapper and passes it to createSymbol;
     * exceptions from reading or reflection go to the caller.
     */
    public static final Symbol readSymbol(JsonParser jp) throws Exception {
        return createSymbol(getMapper().readTree(jp));
    }

    /**
     * Picks the symbol class from "type"; for example "esriSMS" builds SimpleMarkerSymbol. A null
     * node, a missing type or an unrecognised type gives null. There is no case for
     * "esriMultiPartCIMSymbol" here, unlike parseSymbol, so that type returns null.
     */
    private static final Symbol createSymbol(JsonNode jsonNode) throws Exception {
        Symbol symbol = null;
        JsonNode type = jsonNode != null ? jsonNode.get("type") : null;
        if (type != null) {
            String name = type.getTextValue();
            if ("esriTS".equals(name)) {
                Constructor<?> c = Class.forName("com.esri.core.symbol.TextSymbol").getConstructor(new Class[] { JsonNode.class });
                symbol = (Symbol) c.newInstance(jsonNode);
            }
            else if ("esriSMS".equals(name)) {
                Constructor<?> c = Class.forName("com.esri.core.symbol.SimpleMarkerSymbol").getConstructor(new Class[] { JsonNode.class });
                symbol = (Symbol) c.newInstance(jsonNode);
            }
            else if ("esriSLS".equals(name)) {
                Constructor<?> c = Class.forName("com.esri.core.symbol.SimpleLineSymbol").getConstructor(new Class[] { JsonNode.class });
                symbol = (Symbol) c.newInstance(jsonNode);
            }
            else if ("esriSFS".equals(name)) {
                Constructor<?> c = Class.forName("com.esri.core.symbol.SimpleFillSymbol").getConstructor(new Class[] { JsonNode.class });
                symbol = (Symbol) c.newInstance(jsonNode);
            }
            else if ("esriPMS".equals(name)) {
                Constructor<?> c = Class.forName("com.esri.core.symbol.PictureMarkerSymbol").getConstructor(new Class[] { JsonNode.class });
                symbol = (Symbol) c.newInstance(jsonNode);
            }
            else if ("esriPFS".equals(name)) {
                Constructor<?> c = Class.forName("com.esri.core.symbol.PictureFillSymbol").getConstructor(new Class[] { JsonNode.class });
                // The class is package-private, so its public constructor needs setAccessible.
                c.setAccessible(true);
                symbol = (Symbol) c.newInstance(jsonNode);
            }
        }

        return symbol;
    }

    /**
     * Symbol
     */
    public static Symbol parseSymbol(JsonParser parser) {
        // Unlike readSymbol, this never throws: any failure is printed and null is returned.
        Symbol symbol = null;
        Symbol ogcSymbol = null;

        try {

            // If the parser is not on an object start, the exception thrown here is caught below
            // and the result is null. isStartObject may advance the parser by one token.
            if (!isStartObject(parser)) {
                throw new EsriServiceException("This symbol cannot be parsed.");
            }

            JsonNode jsonNode = readTree(parser);
            // Uses the same type-to-class mapping as createSymbol, plus "esriMultiPartCIMSymbol",
            // which builds MultiLayerSymbol.
            JsonNode type = jsonNode.get("type");
            if (type != null) {
                String name = type.getTextValue();
                if ("esriTS".equals(name)) {
                    Constructor<?> c = Class.forName("com.esri.core.symbol.TextSymbol").getConstructor(new Class[] { JsonNode.class });
                    symbol = (Symbol) c.newInstance(jsonNode);
                }
                else if ("esriSMS".equals(name)) {
                    Constructor<?> c = Class.forName("com.esri.core.symbol.SimpleMarkerSymbol").getConstructor(new Class[] { JsonNode.class });
                    symbol = (Symbol) c.newInstance(jsonNode);
                }
                else if ("esriSLS".equals(name)) {
                    Constructor<?> c = Class.forName("com.esri.core.symbol.SimpleLineSymbol").getConstructor(new Class[] { JsonNode.class });
                    symbol = (Symbol) c.newInstance(jsonNode);
                }
                else if ("esriSFS".equals(name)) {
                    Constructor<?> c = Class.forName("com.esri.core.symbol.SimpleFillSymbol").getConstructor(new Class[] { JsonNode.class });
                    symbol = (Symbol) c.newInstance(jsonNode);
                }
                else if ("esriPMS".equals(name)) {
                    Constructor<?> c = Class.forName("com.esri.core.symbol.PictureMarkerSymbol").getConstructor(new Class[] { JsonNode.class });
                    symbol = (Symbol) c.newInstance(jsonNode);
                }
                else if ("esriPFS".equals(name)) {
                    Constructor<?> c = Class.forName("com.esri.core.symbol.PictureFillSymbol").getConstructor(new Class[] { JsonNode.class });
                    // The class is package-private, so its public constructor needs setAccessible.
                    c.setAccessible(true);
                    symbol = (Symbol) c.newInstance(jsonNode);
                }
                else if ("esriMultiPartCIMSymbol".equals(name)) {
                    Constructor<?> c = Class.forName("com.esri.core.symbol.MultiLayerSymbol").getConstructor(new Class[] { JsonNode.class });
                    symbol = (Symbol) c.newInstance(jsonNode);
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return symbol;
    }

    /**
     * Compile a graphic to JSON
     */
    public static String graphicToJson(Graphic graphic, SpatialReference sr) throws Exception {
        // Always includes the geometry when the graphic has one.
        return graphicToJson(graphic, sr, true);
    }

    /**
     * Compile a graphic to JSON
     */
    @SuppressWarnings("unchecked")
    public static String graphicToJson(Graphic graphic, SpatialReference sr, boolean withGeometry) throws Exception {

        // Produces {"attributes":{...},"geometry":{...}}. Each field is left out when the
        // attributes are empty, or when the geometry is null or not wanted.
        // graphic.getAttributes() must not be null, since isEmpty is called on it.
        StringWriter sw = new StringWriter();
        JsonGenerator jg = new MappingJsonFactory().createJsonGenerator(sw);
        jg.writeStartObject();

        if (!graphic.getAttributes().isEmpty()) {
            Map<String, Object> m = graphic.getAttributes();
            jg.writeFieldName("attributes");
            // writeObject serializes the map through the MappingJsonFactory's mapper, so values
            // keep their own JSON types, unlike the n/v/t form of encodeAttributes.
            jg.writeObject(m);
        }

        if (graphic.getGeometry() != null && withGeometry == true) {
            jg.writeFieldName("geometry");
            // The geometry is converted to JSON in sr and inserted raw, so it appears as a nested
            // object, not a quoted string.
            jg.writeRawValue(GeometryEngine.geometryToJson(sr, graphic.getGeometry()));
        }

        jg.writeEndObject();
        jg.close();
        return sw.getBuffer().toString();
    }

    /**
     * Parse a graphic from JSON
     */
    public static Graphic readGraphic(JsonParser jp) throws Exception {
        // Precondition: the parser is on the graphic's START_OBJECT; otherwise null is returned.
        // Reading ends on the matching END_OBJECT.
        if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
            return null;
        }

        Map<String, Object> attributes = null;
        Geometry geometry = null;
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken();

            if ("geometry".equals(fieldName)) {
                geometry = readGeometry(jp);
            }
            else if ("attributes".equals(fieldName)) {
                // A map is created only when the field is present, so a graphic without
                // "attributes" gets a null map.
                attributes = new LinkedHashMap<String, Object>();
                readAttributes(jp, attributes);
            }
            else {
                // Any other field is skipped whole, nested content included.
                jp.skipChildren();
            }
        }

        // Only geometry and attributes are restored; the other two constructor arguments are
        // passed as null.
        return new Graphic(geometry, null, attributes, null);
    }

    /**
     * Constructs a generator
     *
     * @param sw StringWriter
     *
     * @throws IOException
     */
    public static final JsonGenerator createGenerator(StringWriter sw) throws IOException {
        // Generators come from the shared plain JsonFactory, unlike toJson and graphicToJson,
        // which use a MappingJsonFactory.
        return jsonFactory.createJsonGenerator(sw);
    }

    /**
     * Constructs a parser
     *
     * @param str String
     *
     * @throws IOException
     */
    public static final JsonParser createParser(String str) throws IOException {
        // Lenient reading: a backslash may escape any character, raw control characters are
        // allowed inside strings, and NaN and Infinity are accepted as numbers. parseAttributes
        // uses this overload.
        JsonParser jsonParser = jsonFactory.createJsonParser(str);
        jsonParser.enable(Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER);
        jsonParser.enable(Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
        jsonParser.enable(Feature.ALLOW_NON_NUMERIC_NUMBERS);

        return jsonParser;
    }

    /**
     * Constructs a parser
     *
     * @param in InputStream
     *
     * @throws IOException
     */
    public static final JsonParser createParser(InputStream in) throws IOException {
        // Enables the same lenient features as the String overload.
        JsonParser jsonParser = jsonFactory.createJsonParser(in);
        jsonParser.enable(Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER);
        jsonParser.enable(Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
        jsonParser.enable(Feature.ALLOW_NON_NUMERIC_NUMBERS);

        return jsonParser;
    }

    /**
     * Get object mapper
     *
     * @return the mapper
     */
    public static final ObjectMapper getMapper() {
        // Returns the shared instance, so any change to its configuration affects every caller.
        return mapper;
    }

    /**
     *
     * @param jn JsonNode
     * @param name String
     * @return string value of the JsonNode
     */
    public static final String getString(JsonNode jn, String name) {
        String v = null;
        // jn must not be null. A missing field gives null, and so does a field that is not a JSON
        // string, because getTextValue returns null for non-text nodes.
        JsonNode n = jn.get(name);
        if (n != null) {
            v = n.getTextValue();
        }

        return v;
    }

    /**
     * Helper method to write optional string node.
     */
    public static final void writeOptionalString(JsonGenerator jg, String name, String value) throws Exception {
        // A null value leaves the field out entirely, so a reader sees it as missing; getString
        // then returns null.
        if (value != null) {
            jg.writeStringField(name, value);
        }
    }

    /**
     * Reads byte array.
     *
     * @return the bytes
     */
    public static final byte[] getBytes(JsonNode jn, String name) throws Exception {
        byte[] b = null;

        JsonNode n = jn.get(name);
        if (n != null) {
            // The text is turned into bytes with the platform default charset, with no Base64
            // decoding; writeOptionalBinary, by contrast, writes Base64 text.
            String s = n.getTextValue();
            if (s != null) {
                b = s.getBytes();
            }
        }

        return b;
    }

    /**
     * Helper method to write optional binary node.
     */
    public static final void writeOptionalBinary(JsonGenerator jg, String name, byte[] value) throws Exception {
        // A null array leaves the field out rather than writing JSON null.
        if (value != null) {
            jg.writeBinaryField(name, value);
        }
    }

    /**
     *
     * @param jn JsonNode
     * @param name String
     * @param defaultValue int
     * @return int value of the JsonNode
     */
    public static final int getInt(JsonNode jn, String name, int defaultValue) {
        int v = defaultValue;
        // jn must not be null; a missing field returns defaultValue.
        JsonNode n = jn.get(name);
        if (n != null) {
            v = n.getIntValue();
        }

        return v;
    }

    /**
     * Helper method to write int.
     */
    public static final void writeInt(JsonGenerator jg, String name, int value) throws Exception {
        jg.writeNumberField(name, value);
    }

    /**
     * Reads float.
     */
    public static final float getFloat(JsonNode jn, String name, float defaultValue) {
        // The value is read as a double and narrowed, so 0.1 comes back as the nearest float; a
        // missing field returns defaultValue.
        double v = defaultValue;
        JsonNode n = jn.get(name);
        if (n != null) {
            v = n.getDoubleValue();
        }

        return (float) v;
    }

    /**
     * Helper method to write float.
     */
    public static final void writeFloat(JsonGenerator jg, String name, float value) throws Exception {
        jg.writeNumberField(name, value);
    }

    /**
     * Helper method to write double.
     */
    public static final void writeDouble(JsonGenerator jg, String name, double value) throws Exception {
        jg.writeNumberField(name, value);
    }

    /**
     * Helper method to write double with precision.
     */
    public static final void writeDoubleWithPrecision(JsonGenerator jg, String name, double value, int precision)
            throws Exception {
        // Writes at most precision fraction digits, rounded half-even, with trailing zeros dropped
        // and no grouping. For example, 0.125 with precision 2 gives 0.12, and 12345.6 with
        // precision 0 gives 12346. The format uses US symbols, so the decimal separator is always a
        // point, and the result is written raw, without quotes.
        NumberFormat n = NumberFormat.getInstance(Locale.US);
        n.setMaximumFractionDigits(precision);
        n.setGroupingUsed(false);
        jg.writeFieldName(name);
        jg.writeRawValue(n.format(value));
    }

    /**
     * Helper method to write boolean.
     */
    public static final void writeBoolean(JsonGenerator jg, String name, boolean value) throws Exception {
        jg.writeBooleanField(name, value);
    }

    /**
     *
     * @param root JsonNode
     * @param name String
     * @param defaultColor
     * @return color
     */
    public static final int getColor(JsonNode root, String name, int defaultColor) {
        int color = defaultColor;
        // Expects an array of at least four integers in r, g, b, a order; a node that is not an
        // array leaves defaultColor.
        JsonNode color_node = root.get(name);
        if (color_node != null) {
            if (color_node instanceof ArrayNode) {
                ArrayNode a = (ArrayNode) color_node;
                int r, g, b, alfa;
                // in json: [ r, g, b, a ]
                r = a.get(0).getIntValue();
                g = a.get(1).getIntValue();
                b = a.get(2).getIntValue();
                alfa = a.get(3).getIntValue();

                // For [255, 0, 0, 255] the result is 0xFFFF0000, which as an int is -65536.
                color = packArgb(alfa, r, g, b);
            }
        }

        return color;
    }

    /**
     *  Pack color components into a 32 bits int. (Use Alfa/Red/Green/Blue)
     */
    private static final int packArgb (int alfa, int r, int g, int b) {
        // The components are not masked, so each must be 0 to 255; for example r = 256 would set
        // the lowest alpha bit.
        return (alfa << 24)   // alfa
        | (r << 16)   // red
        | (g << 8)    // green
        | b;          // blue
    }

    /**
     * Helper method to write color.
     */
    public static final void writeColor(JsonGenerator jg, String name, int color) throws Exception {
        // Writes the color as [r, g, b, a], the order getColor reads. The & 0xff after each shift
        // drops sign-extended bits, so 0x80FF0000 gives [255, 0, 0, 128] and not a negative alpha.
        jg.writeArrayFieldStart(name);
        jg.writeNumber((color >> 16) & 0x000000ff);    // r
        jg.writeNumber((color >> 8) & 0x000000ff);     // g
        jg.writeNumber((color ) & 0x000000ff);         // b
        jg.writeNumber((color >> 24) & 0x000000ff);    // a
        jg.writeEndArray();
    }

    /**
     *
     * @param root JsonNode
     * @param name String
     * @param defaultValue
     * @return size
     */
    public static final float getSymbolSize(JsonNode root, String name, float defaultValue) {
        double size = defaultValue;
        // Reads root.get(name).get("size"), the nested object that writeSymbolSize writes; if
        // either node is missing, defaultValue is returned.
        JsonNode style_root = root.get(name);
        if (style_root != null) {
            JsonNode size_node = style_root.get("size");
            if (size_node != null) {
                size = size_node.getDoubleValue();
            }
        }
        return (float) size;
    }

    /**
      *  Writes the size as an object field, only when it is positive.
      */
    public static final void writeSymbolSize(JsonGenerator jg, String name, float size)
            throws Exception {

        if (size > 0.0f) {
            jg.writeObjectFieldStart(name);
            // The size is truncated to int, so 7.9 is written as 7 and getSymbolSize reads it back
            // as 7.0. Sizes of zero or less are not written, so a later getSymbolSize falls back
            // to its default.
            jg.writeNumberField("size", (int)size);
            jg.writeEndObject();
        }
    }

    /**
     * Reads double array
     * @param jp
     * @return double array
     * @throws IOException
     * @throws JsonParseException
     */
    public static final double[] readDoubleArray(JsonParser jp) throws IOException, JsonParseException {
        double[] array = null;
        // Precondition: the parser is on START_ARRAY; otherwise null is returned. Reading ends on
        // END_ARRAY. An empty array also returns null, not a zero-length array, and each element
        // is read with getDoubleValue, so elements are expected to be numbers.
        if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
            ArrayList<Double> a = new ArrayList<Double>();
            while (jp.nextToken() != JsonToken.END_ARRAY) {
                a.add(new Double(jp.getDoubleValue()));
            }

            if (!a.isEmpty()) {
                array = new double[a.size()];
                int i = 0;
                for (Double d : a) {
                    array[i++] = d.doubleValue();
                }
            }
        }
        return array;
    }

    /**
     * Constructs a parser
     *
     * @param bin byte[]
     *
     * @throws IOException
     */
    public static final JsonParser createParser(byte[] bin) throws JsonParseException, IOException {
        // Unlike the String and InputStream overloads, this parser does not enable the lenient
        // features; null input returns null.
        return bin == null ? null : jsonFactory.createJsonParser(bin);
    }

    /**
     * Reads the timezone of a time extent
     */
    public static TimeZone readTimeZone(JsonParser jp) throws JsonParseException, IOException {
        TimeZone timeZone = null;
        // Only "timeZone" is used and other fields are skipped. An unrecognised ID becomes GMT, as
        // TimeZone.getTimeZone does. Without that field, or without an object, the result is null.
        if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldname = jp.getCurrentName();
                jp.nextToken();

                if ("timeZone".equals(fieldname)) {
                    timeZone = TimeZone.getTimeZone(jp.getText());
                }
                else {
                    jp.skipChildren();
                }
            }
        }

        return timeZone;
    }

    /**
     * Reads Long Array
     * @param jp
     * @return long array
     * @throws JsonParseException
     * @throws IOException
     */
    public static long[] readLongArray(JsonParser jp) throws JsonParseException, IOException {
        long[] array = null;
        // Follows the same rules as readDoubleArray, reading each element with getLongValue.
        if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
            ArrayList<Long> a = new ArrayList<Long>();
            while (jp.nextToken() != JsonToken.END_ARRAY) {
                a.add(new Long(jp.getLongValue()));
            }

            if (!a.isEmpty()) {
                array = new long[a.size()];
                int i = 0;
                for (Long d : a) {
                    array[i++] = d.longValue();
                }
            }
        }
        return array;
    }

    /**
     * Converts a Geometry type into a corresponding drawing Tool
     * @param type
     * @return the DrawingTool
     */
    public static final DRAWING_TOOL drawingToolForType(Type type) {
        // A null type gives NONE. Multipoint maps to the point tool, envelope to the polygon tool,
        // and both polyline and line to the line tool.
        DRAWING_TOOL tool = DRAWING_TOOL.NONE;
        if (type != null) {
            switch (type) {
                case POINT:
                case MULTIPOINT:
                    tool = DRAWING_TOOL.POINT;
                    break;
                case POLYGON:
                case ENVELOPE:
                    tool = DRAWING_TOOL.POLYGON;
                    break;

                case POLYLINE:
                case LINE:
                    tool = DRAWING_TOOL.LINE;
                    break;
                default:
                    tool = DRAWING_TOOL.NONE;
                    break;
            }
        }
        return tool;
    }

    public static final String joinIntegers(int[] ids) {
        StringBuilder clause = new StringBuilder();
        boolean first_item = true;
        // ids must not be null. Negative ids are dropped: {3, -1, 7} gives "3,7", and an empty or
        // all-negative array gives "".
        for (int i : ids) {
            // skip invalid ids
            if (i < 0)
                continue;

            if (first_item) {
                clause.append(i);
                first_item = false;
            }
            else {
                clause.append(',').append(i);
            }
        }

        return clause.toString();
    }

    public static final String joinStrings(String[] values) {
        StringBuilder sb = new StringBuilder();
        boolean first_item = true;
        // values must not be null. Null entries are dropped but empty strings are kept, so {"a",
        // null, "", "b"} gives "a,,b".
        for (String v : values) {
            // skip invalid values
            if (v == null)
                continue;

            if (first_item) {
                sb.append(v);
                first_item = false;
            }
            else {
                sb.append(',').append(v);
            }
        }

        return sb.toString();
    }

}
