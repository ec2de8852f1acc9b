package com.esri.map.popup;

import com.esri.core.map.Graphic;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupFormatValue;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is useful when formatting text by substituting parameters with the values of attributes from a graphic.
 */
class FieldTextFormatter {
	private HashMap<String, PopupFieldInfo> fieldInfos = new HashMap<String, PopupFieldInfo>();

	/**
	 * Create a new instance from a series of field infos.
	 * 
	 * @param fieldInfos
	 *            field infos keyed by field name.
	 */
	public FieldTextFormatter(Map<String, PopupFieldInfo> fieldInfos) {
		// Entries are copied, so later changes to the caller's map have no effect here.
		this.fieldInfos.putAll(fieldInfos);
	}

	/**
	 * Returns the input string with all occurrences of attribute tags replaced by the value of the associated attribute
	 * in the graphic.
	 * 
	 * @param graphic
	 *            graphic providing attribute values.
	 * @param input
	 *            input text to substitute.
	 * @return formatted text.
	 */
	public String format(Graphic graphic, String input) {
		String text = input;
		if (text != null) {
			// Matches a brace-delimited tag such as {NAME} that contains no closing brace.
			Pattern pattern = Pattern.compile("\\{[^\\}]*\\}");
			Matcher match = pattern.matcher(text);
			// Without a graphic or with no attributes, tags are left in place.
			if (graphic != null && !graphic.getAttributes().isEmpty()) {
				// The matcher walks the original input while text is rewritten. Each name is
				// replaced everywhere at once, so "{A} and {A}" is done on the first find.
				while (match.find()) {
					String name = match.group().substring(1, match.group().indexOf("}"));
					Object value = graphic.getAttributeValue(name);
					// The name is regex-quoted and the value replacement-quoted, so characters
					// like $ and \ are taken literally.
					text = Pattern.compile(String.format("\\{%1$s\\}", Pattern.quote(name))).matcher(text)
							.replaceAll((value == null) ? "" : Matcher.quoteReplacement(formatAttribute(name, value)));
				}
			}
		}
		return text;
	}

	private String formatAttribute(String name, Object value) {
		String text = value.toString();

		PopupFieldInfo fieldInfo = fieldInfos.get(name);
		if (fieldInfo != null) {
			try {
				PopupFormatValue format = fieldInfo.getFormat();
				// On a ParseException the toString text is kept.
				text = (format != null) ? format.formattedValue(value) : value.toString();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		return text;
	}
}
