package com.esri.core.internal.value;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.symbol.Symbol;

import java.io.Serializable;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;

/**
 * The classification definition of a generateRenderer request: class breaks
 * of a numeric field, or the unique values of one to three fields. Each class
 * is drawn with the base symbol in a colour taken along the colour ramp.
 */
public class ClassificationDef implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * How the class breaks are placed.
	 */
	public static enum Method {
		/** Breaks at equal steps between the smallest and largest value. */
		EqualInterval("esriClassifyEqualInterval"),
		/** Breaks so that each class holds about as many features. */
		Quantile("esriClassifyQuantile");

		String serviceValue;

		private Method(String serviceValue) {
			this.serviceValue = serviceValue;
		}

		@Override
		public String toString() {
			return serviceValue;
		}
	}

	private final boolean classBreaks;

	private final String[] fields;

	private Method method;

	private int breakCount;

	private Symbol baseSymbol;

	private RampDefinition colorRamp;

	private ClassificationDef(boolean classBreaks, String[] fields) {
		this.classBreaks = classBreaks;
		this.fields = fields;
	}

	/**
	 * @param field
	 *            the numeric field to classify.
	 * @param method
	 *            how the breaks are placed.
	 * @param breakCount
	 *            the number of classes.
	 * @return a class breaks definition.
	 */
	public static ClassificationDef createClassBreaks(String field, Method method, int breakCount) {
		ClassificationDef def = new ClassificationDef(true, new String[] { field });
		def.method = method;
		def.breakCount = breakCount;
		return def;
	}

	/**
	 * @param fields
	 *            one to three fields whose values, joined by a comma, make the
	 *            classes.
	 * @return a unique values definition.
	 */
	public static ClassificationDef createUniqueValues(String... fields) {
		return new ClassificationDef(false, fields);
	}

	/**
	 * @param baseSymbol
	 *            the symbol the classes are drawn with; null leaves the choice
	 *            to the service.
	 */
	public void setBaseSymbol(Symbol baseSymbol) {
		this.baseSymbol = baseSymbol;
	}

	/**
	 * @param colorRamp
	 *            the colours of the classes; null leaves them to the service.
	 */
	public void setColorRamp(RampDefinition colorRamp) {
		this.colorRamp = colorRamp;
	}

	/**
	 * @return the definition as the JSON of the classificationDef parameter.
	 */
	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator jg = JsonUtils.createGenerator(writer);
		jg.writeStartObject();
		if (classBreaks) {
			jg.writeStringField("type", "classBreaksDef");
			jg.writeStringField("classificationField", fields[0]);
			jg.writeStringField("classificationMethod", method.toString());
			jg.writeNumberField("breakCount", breakCount);
		} else {
			jg.writeStringField("type", "uniqueValueDef");
			jg.writeArrayFieldStart("uniqueValueFields");
			for (String field : fields) {
				jg.writeString(field);
			}
			jg.writeEndArray();
			jg.writeStringField("fieldDelimiter", ",");
		}
		if (baseSymbol != null) {
			jg.writeFieldName("baseSymbol");
			jg.writeRawValue(baseSymbol.toJson());
		}
		if (colorRamp != null) {
			jg.writeObjectFieldStart("colorRamp");
			jg.writeStringField("type", "algorithmic");
			colorRamp.writeFields(jg);
			jg.writeEndObject();
		}
		jg.writeEndObject();
		jg.close();
		return writer.toString();
	}
}
