package com.esri.core.renderer;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * A renderer that will draw graphics based on matching attribute values with
 * different, optionally up to three different attribute fields used. Since the
 * renderer holds a list of UniqueValueInfo, it is possible to have multiple
 * UniqueValueInfos with matching attributes. For example, one with an attribute
 * value of 1, another with an attribute value of 1, and a third with an
 * attribute value of 2. It is up to the developer the ensure that unique values
 * are, in fact, unique.
 */
public class UniqueValueRenderer implements Renderer<Graphic> {

	private static final long serialVersionUID = 1L;
	private Symbol defaultSymbol;
	private String attributeName1 = null;
	private String attributeName2 = null;
	private String attributeName3 = null;
	/**
	 * The constant TYPE string value for uniquevalue renderer.
	 */
	public final static String TYPE = "uniqueValue";
	private String fieldDelimiter = null;
	private String defaultLabel = null;

	@Override
	public Symbol getSymbol(Graphic graphic) {
		// Infos are tried in list order and the first match wins, so duplicate values resolve to
		// the earliest info. If nothing matches, defaultSymbol is kept.
		Symbol symbol = defaultSymbol;
		for (UniqueValueInfo info : uniqueValues) {
			if (matchesValues(info.getValue(), extractValues(graphic))) {
				symbol = info.getSymbol();
				break;
			}
		}
		return symbol;
	}

	private Object[] extractValues(Graphic graphic) {
		// The array has 1, 2 or 3 slots. attributeName3 is ignored while attributeName2 is null. A
		// missing attribute leaves a null slot.
		Object[] values = new Object[(attributeName2 == null ? 1 : attributeName3 == null ? 2 : 3)];
		values[0] = graphic.getAttributeValue(attributeName1);
		if (attributeName2 != null) {
			values[1] = graphic.getAttributeValue(attributeName2);
			if (attributeName3 != null) {
				values[2] = graphic.getAttributeValue(attributeName3);
			}
		}
		return values;
	}

	private boolean matchesValues(Object[] infoValues, Object[] attValues) {
		// A count mismatch never matches, for example an info split into two parts against a
		// renderer with one field.
		if (infoValues.length != attValues.length) {
			return false;
		}

		try {
			int i = 0;

			for (Object infov : infoValues) {
				// The info value is parsed into the attribute's runtime type before comparing. " 7
				// " matches Integer 7 after trimming, while "7.0" against an Integer fails to
				// parse and counts as no match.
				if (attValues[i] instanceof Integer) {
					if (!Integer.valueOf(infov.toString().trim()).equals(attValues[i]))
						return false;
				} else if (attValues[i] instanceof Float) {
					if (!Float.valueOf(infov.toString().trim()).equals(attValues[i]))
						return false;
				} else if (attValues[i] instanceof Long) {
					if (!Long.valueOf(infov.toString().trim()).equals(attValues[i]))
						return false;
				} else if (attValues[i] instanceof Double) {
					if (!Double.valueOf(infov.toString().trim()).equals(attValues[i]))
						return false;
				} else if (attValues[i] instanceof Boolean) {
					// Boolean.valueOf never throws. Any text other than "true", ignoring case,
					// compares as false.
					if (!Boolean.valueOf(infov.toString().trim()).equals(attValues[i]))
						return false;
				} else {
					// Other types, String included, use equals on the stored value, so a null
					// attribute never matches.
					if (!infov.equals(attValues[i])) {
						return false;
					}
				}

				i++;
			}
		} catch(NumberFormatException e){
			return false;
		}

		return true;
	}

	private ArrayList<UniqueValueInfo> uniqueValues = new ArrayList<UniqueValueInfo>();

	/**
	 * Key order matters. fieldDelimiter is read before uniqueValueInfos because each info's value
	 * is split with it.
	 */
	public UniqueValueRenderer(JsonNode node) throws Exception{
		if(node == null){
			return;
		}

		JsonNode nd = node.get("field1");
		if (nd != null && !nd.isNull()) {
			this.attributeName1 = nd.getTextValue();
		}

		nd = node.get("field2");
		if (nd != null && !nd.isNull()) {
			this.attributeName2 = nd.getTextValue();
		}

		nd = node.get("field3");
		if (nd != null && !nd.isNull()) {
			this.attributeName3 = nd.getTextValue();
		}

		nd = node.get("fieldDelimiter");
		if (nd != null && !nd.isNull()) {
			this.fieldDelimiter = nd.getTextValue();
		}

		nd = node.get("defaultSymbol");
		if (nd != null && !nd.isNull()) {
			this.defaultSymbol = SymbolFactory.createSymbol(nd);
		}

		nd = node.get("defaultLabel");
		if (nd != null && !nd.isNull()) {
			this.defaultLabel = nd.getTextValue();
		}

		nd = node.get("uniqueValueInfos");
		if (nd != null && !nd.isNull() && nd.isArray()) {
			for (Iterator<JsonNode> iter = nd.iterator(); iter.hasNext();) {
				JsonNode jsonNode = iter.next();
				UniqueValueInfo r = new UniqueValueInfo(jsonNode);
				if (r != null && r.getValue() != null && r.getValue().length > 0 && this.fieldDelimiter != null) {
					// fieldDelimiter is passed to String.split as a regular expression. Example:
					// "A,B" with delimiter "," becomes {"A", "B"}. Without a delimiter the value
					// stays one string.
					r.setValue(r.getValue()[0].toString().split(fieldDelimiter));
					this.uniqueValues.add(r);
				} else {
					this.uniqueValues.add(r);
				}
			}
		}
	}

	/**
	 * Instantiates a new unique value renderer.
	 */
	public UniqueValueRenderer() {
	}

	/**
	 * Instantiates a new unique value renderer with one attribute field.
	 *
	 * @param defaultSymbol
	 *            the default symbol assigned to features that do not match any
	 *            values set on the renderer
	 * @param field1
	 *            the attribute field
	 */
	public UniqueValueRenderer(Symbol defaultSymbol, String field1) {
		this.attributeName1 = field1;
		this.defaultSymbol = defaultSymbol;
	}

	/**
	 * Instantiates a new unique value renderer with 2 attribute fields.
	 *
	 * @param defaultSymbol
	 *            the default symbol assigned to features that do not match any
	 *            values set on the renderer
	 * @param field1
	 *            the field name1
	 * @param field2
	 *            the field name2
	 */
	public UniqueValueRenderer(Symbol defaultSymbol, String field1, String field2) {
		this.attributeName1 = field1;
		this.attributeName2 = field2;
		this.defaultSymbol = defaultSymbol;
	}

	/**
	 * Instantiates a new unique value renderer with 3 attribute fields.
	 *
	 * @param defaultSymbol
	 *            the default symbol assigned to features that do not match any
	 *            values set on the renderer
	 * @param field1
	 *            the field name1
	 * @param field2
	 *            the field name2
	 * @param field3
	 *            the field name3
	 */
	public UniqueValueRenderer(Symbol defaultSymbol, String field1, String field2, String field3) {
		this.attributeName1 = field1;
		this.attributeName2 = field2;
		this.attributeName3 = field3;
		this.defaultSymbol = defaultSymbol;
	}

	/**
	 * Adds the value.
	 *
	 * @param uniqueValue
	 *            the unique value
	 */
	public void addValue(UniqueValueInfo uniqueValue) {
		uniqueValues.add(uniqueValue);
	}

	/**
	 * Removes the value.
	 *
	 * @param uniqueValue
	 *            the unique value
	 */
	public void removeValue(UniqueValueInfo uniqueValue) {
		// UniqueValueInfo does not override equals, so only the same instance is removed.
		uniqueValues.remove(uniqueValue);
	}

	/**
	 * Gets the first attribute field.
	 *
	 * @return the first attribute field
	 */
	public String getAttributeName1() {
		return this.attributeName1;
	}

	/**
	 * Sets the first attribute field.
	 *
	 * @param field1
	 *            the new attribute name1
	 */
	public void setAttributeName1(String field1) {
		this.attributeName1 = field1;
	}

	/**
	 * Gets the second attribute field.
	 *
	 * @return the second attribute field
	 */
	public String getAttributeName2() {
		return this.attributeName2;
	}

	/**
	 * Sets the second attribute field.
	 *
	 * @param field2
	 *            the new attribute name2
	 */
	public void setAttributeName2(String field2) {
		this.attributeName2 = field2;
	}

	/**
	 * Gets the third attribute field.
	 *
	 * @return the third attribute field
	 */
	public String getAttributeName3() {
		return this.attributeName3;
	}

	/**
	 * Sets the third attribute field.
	 *
	 * @param field3
	 *            the new attribute name3
	 */
	public void setAttributeName3(String field3) {
		this.attributeName3 = field3;
	}

	/**
	 * Sets the default label.
	 *
	 * @param defaultLabel
	 *            the new default label
	 */
	public void setDefaultLabel(String defaultLabel) {
		this.defaultLabel = defaultLabel;
	}

	/**
	 * Gets the default label.
	 *
	 * @return the default label
	 */
	public String getDefaultLabel() {
		return this.defaultLabel;
	}

	/**
	 * Sets the default symbol to use for any graphics with attributes that do
	 * not match one of the renderer's unique values.
	 *
	 * @param symbol
	 *            the symbol
	 */
	public void setDefaultSymbol(Symbol symbol) {
		defaultSymbol = symbol;
	}

	/**
	 * Gets the default symbol.
	 *
	 * @return the default symbol
	 */
	public Symbol getDefaultSymbol() {
		return defaultSymbol;
	}

	/**
	 * Gets all the unique values handled by the renderer.
	 *
	 * @return the unique values
	 */
	public ArrayList<UniqueValueInfo> getUniqueValues() {
		// A new list holding the same UniqueValueInfo instances.
		return new ArrayList<UniqueValueInfo>(uniqueValues);
	}

	/**
	 * Removes All unique values handled by the renderer.
	 *
	 */
	public void removeAll() {
		uniqueValues.clear();
	}

	/**
	 * To json.
	 * @throws Exception 
	 */
	@Override
	public String toJson() throws Exception {
		StringWriter outputWriter = new StringWriter();
		JsonGenerator jsonCoreWriter = JsonUtils.createGenerator(outputWriter);

		jsonCoreWriter.writeStartObject();
		JsonUtils.writeOptionalString(jsonCoreWriter, "type", "uniqueValue");
		// A null field name is written as a JSON null rather than skipped.
		jsonCoreWriter.writeStringField("field1", this.attributeName1);
		jsonCoreWriter.writeStringField("field2", this.attributeName2);
		jsonCoreWriter.writeStringField("field3", this.attributeName3);
		jsonCoreWriter.writeStringField("fieldDelimiter", this.fieldDelimiter);
		if (this.defaultSymbol != null) {
			jsonCoreWriter.writeFieldName("defaultSymbol");
			jsonCoreWriter.writeRawValue(this.defaultSymbol.toJson());
		}
		if (this.defaultLabel != null && this.defaultLabel.length() > 0) {
			jsonCoreWriter.writeStringField("defaultLabel", this.defaultLabel);
		}
		jsonCoreWriter.writeArrayFieldStart("uniqueValueInfos");
		for (UniqueValueInfo value : uniqueValues) {
			// Each info joins its values with fieldDelimiter, the reverse of the split done when
			// reading.
			jsonCoreWriter.writeRawValue(value.toJson(this.fieldDelimiter));
		}
		jsonCoreWriter.writeEndArray();
		jsonCoreWriter.writeEndObject();
		jsonCoreWriter.close();
		return outputWriter.toString();
	}
}
