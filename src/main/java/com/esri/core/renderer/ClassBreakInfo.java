package com.esri.core.renderer;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.symbol.Symbol;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Represents a range of values and the symbol used to visualize the features whose value falls within that range.
 */
public final class ClassBreakInfo {

	/**
	 * Breaks built here mark their minimum as explicit, so toJson always writes classMinValue for
	 * them.
	 */
	public ClassBreakInfo(double minimum, double maximum, Symbol symbol) {
		this.symbol = symbol;
		this.minimum = minimum;
		this.maximum = maximum;
		minimumSet = true;
	}
	
	private boolean minimumSet = false;
	private double minimum = Double.NaN;
	private double maximum;
	private Symbol symbol;
	String label = null;
	String description = null;


	/**
	 * Reads one entry of classBreakInfos. A missing classMinValue takes prevMax, the previous
	 * break's maximum. A missing classMaxValue leaves maximum at 0.0. Breaks built here never set
	 * minimumSet, so toJson leaves out their classMinValue.
	 */
	public ClassBreakInfo(JsonNode jsonNode, double prevMax) {
		JsonNode minimumNode = jsonNode.get("classMinValue");
		if (minimumNode != null) {
			minimum = minimumNode.getDoubleValue();
		} else {
			minimum = prevMax;
		}
		JsonNode maximumNode = jsonNode.get("classMaxValue");
		if (maximumNode != null) {
			maximum = maximumNode.getDoubleValue();
		}
		JsonNode nd = jsonNode.get("label");
		if (nd != null) {
			label = nd.getTextValue();
		}
		nd = jsonNode.get("description");
		if (nd != null) {
			description = nd.getTextValue();
		}
		nd = jsonNode.get("symbol");
		if (nd != null){
			symbol = SymbolFactory.createSymbol(nd);
		}
	}
	
	@Override
	public int hashCode(){
		// Built from minimum and maximum only, which matches the fields equals compares.
		return new String(minimum+"+"+maximum).hashCode();
	}
	
	@Override
	public boolean equals(Object paramObject){
		boolean ret = false;
		if (paramObject != null){
			if (paramObject instanceof ClassBreakInfo == false) {
				ret = false;
			}
			else {
				ClassBreakInfo cbi = (ClassBreakInfo)paramObject;
				// Symbol, label and description are ignored, so two breaks with the same range
				// compare equal.
				ret = getMinimum() == cbi.getMinimum() && getMaximum() == cbi.getMaximum();
			}
		}
		return ret;
	}

	/**
	 * Gets the inclusive minimum value of the range associated with the class
	 * break info.
	 *
	 * @return the minimum of range
	 */
	public double getMinimum() {
		return this.minimum;
	}

	/**
	 * Gets the exclusive maximum value of the range associated with the class
	 * break info.
	 *
	 * @return the maximum of range
	 */
	public double getMaximum() {
		return this.maximum;
	}

	/**
	 * Gets the symbol used to draw the range.
	 *
	 * @return the symbol associated with the range
	 */
	public Symbol getSymbol() {
		return symbol;
	}

	/**
	 * Gets the label that describes the range.
	 *
	 * @return the name of break
	 */
	public String getLabel() {
		return this.label;
	}

	/**
	 * Gets the description of the range.
	 *
	 * @return the description
	 */
	public String getDescription() {
		return this.description;
	}

	/**
	 * Returns json representation of the break.
	 *
	 * @return the string
	 * @throws Exception 
	 */
	public String toJson() throws Exception {
		StringWriter outputWriter = new StringWriter();
		JsonGenerator jsonCoreWriter = JsonUtils.createGenerator(outputWriter);

		jsonCoreWriter.writeStartObject();		
		if (!Double.isNaN(minimum) && minimumSet) {
			jsonCoreWriter.writeNumberField("classMinValue", minimum);
		}
		jsonCoreWriter.writeNumberField("classMaxValue", maximum);
		jsonCoreWriter.writeStringField("label", label);
		jsonCoreWriter.writeStringField("description", description);
		if (symbol != null) {
			jsonCoreWriter.writeFieldName("symbol");
			// writeRaw bypasses the generator's separator handling, so the colon after the field
			// name is written by hand.
			jsonCoreWriter.writeRaw(':');
			jsonCoreWriter.writeRaw(symbol.toJson());
		}

		jsonCoreWriter.writeEndObject();
		jsonCoreWriter.close();
		return outputWriter.toString();
	}
}
