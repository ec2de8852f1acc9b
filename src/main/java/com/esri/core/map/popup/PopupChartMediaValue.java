/*
 * Chart media content for a popup. It holds the field names the chart draws from and an optional
 * normalizing field, and reports CHART as its value type. It compares by content, so two charts
 * with element-wise equal field arrays and the same normalize field are equal and hash alike.
 */
package com.esri.core.map.popup;

import java.util.Arrays;

/**
 * Represents a chart. The type of the chart is denoted by the type property of
 * the parent object.
 */
public class PopupChartMediaValue extends PopupMediaValue {

	/**
	 * May be null; hashCode and equals use the Arrays helpers, which accept null and compare
	 * arrays element by element.
	 */
	String[] fields;
	String normalizeField;

	/**
	 * A list of fields from which chart data can be taken.
	 * 
	 * @return the fields
	 */
	public String[] getFields() {
		return fields;
	}

	/**
	 * A list of fields from which chart data can be taken.
	 * 
	 * @param fields
	 */
	public void setFields(String[] fields) {
		this.fields = fields;
	}

	public String getNormalizeField() {
		return normalizeField;
	}

	/**
	 * The name of the field used to normalize the data.
	 * 
	 * @param normalizeField
	 */
	public void setNormalizeField(String normalizeField) {
		this.normalizeField = normalizeField;
	}

	@Override
	public VALUE_TYPE getType() {
		return VALUE_TYPE.CHART;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(fields);
		result = prime * result
				+ ((normalizeField == null) ? 0 : normalizeField.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so a subclass instance never equals a
		// PopupChartMediaValue, even with the same fields.
		if (getClass() != obj.getClass())
			return false;
		PopupChartMediaValue other = (PopupChartMediaValue) obj;
		if (!Arrays.equals(fields, other.fields))
			return false;
		if (normalizeField == null) {
			if (other.normalizeField != null)
				return false;
		} else if (!normalizeField.equals(other.normalizeField))
			return false;
		return true;
	}

}
