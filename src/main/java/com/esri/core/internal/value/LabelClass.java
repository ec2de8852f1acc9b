/*
 * Holds one label definition: its placement, expression, coded-value flag, symbol and scale range.
 * fromJson builds it from a Jackson JSON object, wrapping the placement text in a LabelPlacement
 * and handing the symbol to JsonUtils.readSymbol. equals and hashCode cover every field, so two
 * labels read from the same JSON compare equal.
 */
package com.esri.core.internal.value;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.symbol.Symbol;

import java.io.Serializable;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class LabelClass implements Serializable
{

	private static final long serialVersionUID = 1L;

    LabelPlacement labelPlacement;
    
    String labelExpression;
    
    boolean useCodedValues;
    
    Symbol symbol;
    
    double minScale;
    
    double maxScale;

    /**
     * Returns null unless the parser is on START_OBJECT. The flag and both scales are parsed from
     * the token text, so a quoted "true" or "1.5" works as well as a JSON literal.
     * Boolean.parseBoolean turns any other text into false. Double.parseDouble throws
     * NumberFormatException on non-numeric text, which ends the whole parse. Unknown keys are
     * skipped with skipChildren so that nested values don't shift the loop.
     */
    public static LabelClass fromJson(JsonParser jsonParser) throws Exception {

        if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT)
            return null;

        LabelClass labelClass = new LabelClass();

        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jsonParser.getCurrentName();
            jsonParser.nextToken();
        	if("labelPlacement".equals(fieldName)){
        		labelClass.labelPlacement = new LabelPlacement(jsonParser.getText());
        	}else if("labelExpression".equals(fieldName)){
        		labelClass.labelExpression = jsonParser.getText();
        	}else if ("useCodedValues".equals(fieldName)){
        		labelClass.useCodedValues = Boolean.parseBoolean(jsonParser.getText());
        	}else if("symbol".equals(fieldName)){
        		labelClass.symbol = JsonUtils.readSymbol(jsonParser);
        	}else if ("minScale".equals(fieldName)){
        		labelClass.minScale = Double.parseDouble(jsonParser.getText());
        	}else if ("maxScale".equals(fieldName)){
        		labelClass.maxScale = Double.parseDouble(jsonParser.getText());
        	}else{
                jsonParser.skipChildren();
        	}
        	
        }

        return labelClass;
    }

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((labelExpression == null) ? 0 : labelExpression.hashCode());
		result = prime * result
				+ ((labelPlacement == null) ? 0 : labelPlacement.hashCode());
		long temp;
		temp = Double.doubleToLongBits(maxScale);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(minScale);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((symbol == null) ? 0 : symbol.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (useCodedValues ? 1231 : 1237);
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
		LabelClass other = (LabelClass) obj;
		if (labelExpression == null) {
			if (other.labelExpression != null)
				return false;
		} else if (!labelExpression.equals(other.labelExpression))
			return false;
		if (labelPlacement == null) {
			if (other.labelPlacement != null)
				return false;
		} else if (!labelPlacement.equals(other.labelPlacement))
			return false;
		// Comparing bit patterns makes NaN equal to NaN and keeps 0.0 apart from -0.0, in step
		// with the hash.
		if (Double.doubleToLongBits(maxScale) != Double
				.doubleToLongBits(other.maxScale))
			return false;
		if (Double.doubleToLongBits(minScale) != Double
				.doubleToLongBits(other.minScale))
			return false;
		if (symbol == null) {
			if (other.symbol != null)
				return false;
		} else if (!symbol.equals(other.symbol))
			return false;
		if (useCodedValues != other.useCodedValues)
			return false;
		return true;
	}
  
}
