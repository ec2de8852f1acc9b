package com.esri.core.renderer;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.internal.value.NormalizationType;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Renderer that defines the symbol used to draw each feature based on the value
 * of a specific attribute compared to a set of ranges, or breaks. For example,
 * if you created ranges of 0-9, 10-20, and greater than 20, you could specify
 * that red circles are drawn for features in the first range, yellow circles
 * for the second, and green circles for anything greater than 20.
 */
public class ClassBreaksRenderer implements Renderer<Graphic> {
	
	private static final String DEFAULT_LABEL_KEY = "defaultLabel";
	
	private static final String CLASS_BREAK_INFOS_KEY = "classBreakInfos";
	
	private static final String DEFAULT_SYMBOL_KEY = "defaultSymbol";

	private static final String MIN_VALUE_KEY = "minValue";

	private static final String NORMALIZATION_TOTAL_KEY = "normalizationTotal";

	private static final String NORMALIZATION_FIELD_KEY = "normalizationField";

	private static final String NORMALIZATION_TYPE_KEY = "normalizationType";

	private static final String FIELD_KEY = "field";

	private static final long serialVersionUID = 1L;

	private String attributeName;

	private Symbol defaultSymbol;

	/**
	 * The constant TYPE string value for Classbreaks Renderer.
	 */
	public static final String TYPE = "classBreaks";
	/**
	 * Single add, remove and clear calls are locked by the wrapper. Iteration must hold the list's
	 * own lock, as findBreak and getClassBreaks do.
	 */
	List<ClassBreakInfo> classBreaks = Collections.synchronizedList(new ArrayList<ClassBreakInfo>());

	private double minimumValue;
	private double previousMaximum;
	private String defaultLabel;
	private NormalizationType normalizationType = NormalizationType.None;
	private String normalizationField;
	private double normalizationTotal;

	/**
	 * Simple constructor, no parameters
	 */
	public ClassBreaksRenderer() {
	}

	/**
	 * Contructor that takes the default symbol and the attribute name used to
	 * determine the symbol for a graphic.
	 *
	 * @param defaultSymbol
	 *            the default symbol used for the renderer - applied to
	 *            graphic's that do not match any of ranges or breaks.
	 * @param attributeName
	 *            the name of the attribute field to be used to determine the
	 *            symbol used to draw the graphic.
	 *            <p>
	 */
	public ClassBreaksRenderer(Symbol defaultSymbol, String attributeName) {
		this.attributeName = attributeName;
		this.defaultSymbol = defaultSymbol;
	}

	/**
	 * Key order matters. minValue must be read before classBreakInfos because it seeds
	 * previousMaximum, which becomes the minimum of the first break lacking classMinValue. Without
	 * minValue the seed is 0.0.
	 */
	public ClassBreaksRenderer(JsonNode rootNode) throws Exception {
		if (rootNode == null) {
			return;
		}

		JsonNode field = rootNode.get(FIELD_KEY);
		if (field != null && !field.isNull()) {
			this.attributeName = field.getTextValue();
		}
		field = rootNode.get(NORMALIZATION_TYPE_KEY);
		if (field != null && !field.isNull()) {
			normalizationType = NormalizationType.fromString(field.getTextValue());
		}
		field = rootNode.get(NORMALIZATION_FIELD_KEY);
		if (field != null && !field.isNull()) {
			normalizationField = field.getTextValue();
		}
		field = rootNode.get(NORMALIZATION_TOTAL_KEY);
		if (field != null && !field.isNull()) {
			normalizationTotal = field.getDoubleValue();
		}
		field = rootNode.get(MIN_VALUE_KEY);
		if (field != null && !field.isNull()) {
			minimumValue = field.getDoubleValue();
			previousMaximum = minimumValue;
		}
		field = rootNode.get(DEFAULT_SYMBOL_KEY);
		if (field != null && !field.isNull()) {
			defaultSymbol = SymbolFactory.createSymbol(field);
		}
		field = rootNode.get(DEFAULT_LABEL_KEY);
		if (field != null && !field.isNull()) {
			defaultLabel = field.getTextValue();
		}
		field = rootNode.get(CLASS_BREAK_INFOS_KEY);
		if (field != null && !field.isNull()) {
			if (field.isArray()) {
				for (Iterator<JsonNode> iter = field.iterator(); iter.hasNext();) {
					JsonNode jsonNode = iter.next();
					// This chains the ranges. With minValue 0 and entries whose classMaxValue are
					// 10 and 20, the breaks become [0,10) and [10,20).
					ClassBreakInfo r = new ClassBreakInfo(jsonNode,previousMaximum);
					previousMaximum = r.getMaximum();
					this.classBreaks.add(r);
				}
			}
		}
	}

	/**
	 * Adds the break.
	 *
	 * @param breakInfo
	 *            the break info indicating the range, and the symbol used to
	 *            draw it.
	 */
	public void addBreak(ClassBreakInfo breakInfo) {
		// Only range and symbol are copied into a new ClassBreakInfo. The label and description of
		// breakInfo are dropped, and the stored break is not breakInfo itself.
		addBreak(breakInfo.getMinimum(), breakInfo.getMaximum(), breakInfo.getSymbol());
	}

	/**
	 * Adds the break with an inclusive minimum and an exclusive maximum.
	 *
	 * @param minimum
	 *            value used to indicate minimum amount (inclusive)
	 * @param maximum
	 *            the maximum value (exclusive).
	 * @param symbol
	 *            the symbol useto draw a graphc who's attribute falls in range.
	 * @throws IllegalArgumentException
	 *             if minimum is not less than maximum.
	 */
	public void addBreak(double minimum, double maximum, Symbol symbol) {
		// Equal bounds are rejected too, so every added range covers at least its minimum.
		if (minimum >= maximum) {
			throw new IllegalArgumentException("Invalid range"); //$NON-NLS-1$
		}
		classBreaks.add(new ClassBreakInfo(minimum, maximum, symbol));
	}

	/**
	 * Removes the break.
	 *
	 * @param breakInfo
	 *            the break info
	 */
	public void removeBreak(ClassBreakInfo breakInfo) {
		// Matches by equals, which compares only minimum and maximum, so the first break with the
		// same range is removed whatever its symbol.
		classBreaks.remove(breakInfo);
	}

	/**
	 * Returns the symbol associated with the graphic.
	 *
	 * @param graphic
	 *            a Graphic object associated with a feature
	 * @return symbol the symbol the associated with graphic or the default
	 *         symbol if no match.
	 */
	@Override
	public Symbol getSymbol(Graphic graphic) {
		// Falls back to defaultSymbol when the attribute is missing, is not numeric, or the
		// normalized value falls in no break.
		Symbol symbol = defaultSymbol;
		Object attribute = graphic.getAttributeValue(attributeName);
		if (attribute != null) {
			try {
				double value = Double.parseDouble(attribute.toString());
				switch (getNormalizationType()) {
					case ByLog:
						// Zero gives negative infinity and a negative value gives NaN. NaN matches
						// no break, so the default symbol is used.
						value = Math.log10(value);
						break;
					case ByField:
						Object normField = graphic.getAttributeValue(getNormalizationField());
						// If the normalization attribute is missing, the raw value is compared
						// unchanged.
						if (normField != null) {
							double normFieldValue = Double.parseDouble(normField.toString());
							value = value / normFieldValue;
						}
						break;
					case ByPercentOfTotal:
						// Example: value 25 with total 200 gives 12.5. A total of 0 gives infinity
						// or NaN.
						value = value / getNormalizationTotal() * 100;
						break;
					default:
						break;
				}
				ClassBreakInfo classBreak = findBreak(value);
				if (classBreak != null) {
					symbol = classBreak.getSymbol();
				}
			} catch (NumberFormatException e) {
			}
		}
		return symbol;
	}

	/*
	 * Finds the first break whose range contains the value, or whose minimum
	 * or maximum is almost equal to it. Returns null if no break matches.
	 */
	private ClassBreakInfo findBreak(double value) {
		ClassBreakInfo result = null;
		synchronized (classBreaks) {
			for (ClassBreakInfo classBreak : classBreaks) {
				// A value within tolerance of a maximum also matches. With breaks [0,10) then
				// [10,20) in that order, value 10 resolves to the first one, so list order decides
				// shared boundaries.
				if ((value >= classBreak.getMinimum() && value < classBreak.getMaximum()) || almostEqual(value, classBreak.getMinimum()) || almostEqual(value, classBreak.getMaximum())) {
					result = classBreak;
					break;
				}
			}// end-for
		}
		return result;
	}
	
	private static boolean almostEqual(double d1, double d2){
		// The tolerance is absolute. From 64 upward the gap between adjacent doubles exceeds
		// 1e-14, so there this reduces to exact equality.
		return Math.abs (d1 - d2) < 1e-14;
	}

	/**
	 * Gets the attribute used for comparison.
	 *
	 * @return the name of field.
	 */
	public String getAttributeName() {
		return this.attributeName;
	}

	/**
	 * Sets the attribute used for comparison.
	 *
	 * @param attribute
	 *            the name of attribute to compare.
	 */
	public void setAttributeName(String attribute) {
		this.attributeName = attribute;
	}

	/**
	 * Gets an inclusive value of the minimum attribute of the renderer's range.
	 *
	 * @return minimum value
	 */
	public double getMinimumValue() {
		return this.minimumValue;
	}

	/**
	 * Sets the value of the minimum attribute range.
	 *
	 * @param value
	 *            minimum value
	 */
	public void setMinimumValue(double value) {
		this.minimumValue = value;
	}

	/**
	 * Sets the label for the default symbol.
	 *
	 * @param label
	 *            the label
	 *            <p>
	 */
	public void setDefaultLabel(String label) {
		this.defaultLabel = label;
	}

	/**
	 * Gets the label for the default symbol.
	 *
	 * @return the label set by calling setDefaultLabel or null if no label is
	 *         set.
	 *         <p>
	 */
	public String getDefaultLabel() {
		return this.defaultLabel;
	}

	/**
	 * Sets the default symbol that is used when the calculated attribute value
	 * is not within one of the renderer's ranges or breaks.
	 *
	 * @param symbol
	 *            symbol to be used for non-matching values.
	 */
	public void setDefaultSymbol(Symbol symbol) {
		defaultSymbol = symbol;
	}

	/**
	 * Gets the default symbol used for features that don't fall within a
	 * specific range/class break.
	 *
	 * @return the default symbol
	 */
	public Symbol getDefaultSymbol() {
		return defaultSymbol;
	}

	/**
	 * Gets a copy of the ranges handled by the renderer.
	 *
	 * @return a copy of renderer's class breaks
	 */
	public ArrayList<ClassBreakInfo> getClassBreaks() {
		// The list is new but holds the same ClassBreakInfo instances.
		ArrayList<ClassBreakInfo> breaks = new ArrayList<ClassBreakInfo>();
		// create a dis-connected copy -- not the actual
		// member data
		synchronized (classBreaks) {
			for (ClassBreakInfo classBreak : classBreaks) {
				breaks.add(classBreak);
			}
		}
		return breaks;
	}

	/**
	 * Sets the normalization method used to calculate ranges.
	 *
	 * @param normalizeType
	 *            the normalization type
	 */
	public void setNormalizeType(NormalizationType normalizeType) {
		this.normalizationType = normalizeType;
	}

	/**
	 * Get the method used to normalize values of graphics.
	 *
	 * @return the normalize type
	 */
	public NormalizationType getNormalizationType() {
		return this.normalizationType;
	}

	/**
	 * Sets the field used to normalize values of graphics.
	 *
	 * @param normalizeField
	 *            the new normalize field
	 */
	public void setNormalizeField(String normalizeField) {
		this.normalizationField = normalizeField;
	}

	/**
	 * Get field name used to normalize values of graphics.
	 *
	 * @return the normalize field
	 */
	public String getNormalizationField() {
		return this.normalizationField;
	}

	/**
	 * Sets the total used to calculate percentages.
	 *
	 * @param normalizeTotal
	 *            the new normalize total
	 */
	public void setNormalizeTotal(double normalizeTotal) {
		this.normalizationTotal = normalizeTotal;
	}

	/**
	 * Gets the used to calculate percentages.
	 *
	 * @return the normalize total
	 */
	public double getNormalizationTotal() {
		return this.normalizationTotal;
	}

	/**
	 * Checks for overlapping ranges.
	 *
	 * @return true, if any two ranges overlap
	 */
	public boolean hasOverlaps() {
		// Each break's minimum is tested against every break, itself included, so more than one
		// hit means an overlap. Adjacent breaks [0,10) and [10,20) do not count: 10 lies outside
		// [0,10) and is not within tolerance of 0.
		boolean result = false;

		synchronized (classBreaks) {
		for (ClassBreakInfo classBreak : classBreaks) {
			double value = classBreak.getMinimum();

			int hits = 0;
			synchronized (classBreaks) {
				for (ClassBreakInfo otherClassBreak : classBreaks) {
					if ((value >= otherClassBreak.getMinimum() && value < otherClassBreak.getMaximum()) || almostEqual (value, otherClassBreak.getMinimum())) {
						hits = hits + 1;
					}
				}// end-for
			}

			if (hits > 1) {
				result = true;
				break;
			}
		}// end-for
		}

		return result;
	}

	/**
	 * Removes all breaks handled by the renderer.
	 */
	public void removeAll() {
		classBreaks.clear();
	}

	/**
	 * Gets the json representation of this Renderer.
	 * @throws Exception 
	 */

	@Override
	public String toJson() throws Exception {
		StringWriter outputWriter = new StringWriter();
		JsonGenerator jsonCoreWriter = JsonUtils.createGenerator(outputWriter);

		jsonCoreWriter.writeStartObject();
		JsonUtils.writeOptionalString(jsonCoreWriter, "type", "classBreaks");
		jsonCoreWriter.writeStringField(FIELD_KEY, attributeName);
		// Each normalization key is written only for the type that uses it: normalizationField for
		// ByField, normalizationTotal for ByPercentOfTotal.
		if (normalizationType != NormalizationType.None) {
			jsonCoreWriter.writeStringField(NORMALIZATION_TYPE_KEY, normalizationType.getServiceValue());

			if (normalizationType == NormalizationType.ByField) {
				jsonCoreWriter.writeStringField(NORMALIZATION_FIELD_KEY, normalizationField);
			} else if (normalizationType == NormalizationType.ByPercentOfTotal) {
				jsonCoreWriter.writeNumberField(NORMALIZATION_TOTAL_KEY, normalizationTotal);
			}
		}

		// minValue is always written, 0.0 if never set, and it starts the range chain when the
		// JSON is read back.
		jsonCoreWriter.writeNumberField(MIN_VALUE_KEY, minimumValue);
		if (defaultSymbol != null) {
			jsonCoreWriter.writeFieldName(DEFAULT_SYMBOL_KEY);
			jsonCoreWriter.writeRawValue(defaultSymbol.toJson());
		}
		// An empty label is left out rather than written.
		if (defaultLabel != null && defaultLabel.length() > 0)
			jsonCoreWriter.writeStringField(DEFAULT_LABEL_KEY, defaultLabel);
		jsonCoreWriter.writeArrayFieldStart(CLASS_BREAK_INFOS_KEY);
		synchronized (classBreaks) {
		for (ClassBreakInfo cbi : classBreaks) {
			// Breaks read from JSON omit classMinValue here and get it back on reading from the
			// chain started by minValue.
			jsonCoreWriter.writeRawValue(cbi.toJson());
		}
		}
		jsonCoreWriter.writeEndArray();
		jsonCoreWriter.writeEndObject();
		jsonCoreWriter.close();

		return outputWriter.toString();
	}
}
