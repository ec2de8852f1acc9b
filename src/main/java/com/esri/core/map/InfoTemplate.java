/*
 * Turns title and content templates containing ${name} placeholders into text by replacing each
 * placeholder with the matching attribute of a Graphic, formatted with locale-aware number and
 * date formats. getTitle and getContent run the same substitution loop over their own template,
 * and both pass every non-null value through formatValue; a missing or null attribute becomes an
 * empty string. setFields builds a name-to-Field map that formatFieldValue and formatTypedValue
 * consult for typed formatting.
 */
package com.esri.core.map;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * InfoTemplate defines how data from the graphic should be displayed in the
 * popup. The placeholder indicates how to read values from
 * {@link com.esri.core.map.Graphic#getAttributeValue(String)}
 */
@Deprecated
public class InfoTemplate implements Serializable {
	private static final long serialVersionUID = 1L;

	private String titleTemplate;
	private String contentTemplate;
	private Map<String, Field> fields = null;
	/**
	 * Shared by every instance and fixed at class load from the default locale, so later changes
	 * to the default locale do not affect formatting.
	 */
	private static final NumberFormat numberFormat = NumberFormat
			.getInstance(Locale.getDefault());
	private static final DateFormat dateFormat = DateFormat.getDateInstance();

	/**
	 * Creates a new InfoTemplate object with all defaults.
	 */
	public InfoTemplate() {
	}

	/**
	 * Constructs an InfoTemplate instance with the specified title and content.
	 * 
	 * @param titleTemplate
	 *            a string containing a template with place holders. The place
	 *            holders are represented by any valid attribute field
	 *            surrounded by curly braces for example: ${OWNER}
	 * @param contentTemplate
	 *            a string containing a template with place holders. The place
	 *            holders are represented by any valid attribute field
	 *            surrounded by curly braces for example: ${OWNER}
	 */
	public InfoTemplate(String titleTemplate, String contentTemplate) {
		this.titleTemplate = titleTemplate;
		this.contentTemplate = contentTemplate;
	}

	/**
	 * Gets the title template. Place holders are represented by any valid
	 * attribute field surrounded by curly braces for example: ${OWNER}
	 * 
	 * @return a string containing a template with place holders.
	 */
	public String getTitleTemplate() {
		return titleTemplate;
	}

	/**
	 * Sets the title template. Place holders are represented by any valid
	 * attribute field surrounded by curly braces for example: ${OWNER}
	 * 
	 * @param title
	 *            a string containing a template with place holders.
	 */
	public void setTitleTemplate(String title) {
		this.titleTemplate = title;
	}

	/**
	 * Gets the content template. Place holders are represented by any valid
	 * attribute field surrounded by curly braces for example: ${OWNER}
	 * 
	 * @return a string containing a template with place holders
	 */
	public String getContentTemplate() {
		return contentTemplate;
	}

	/**
	 * Sets the content template. Place holders are represented by any valid
	 * attribute field surrounded by curly braces for example: ${OWNER}
	 * 
	 * @param contentTemplate
	 *            a string containing a template with place holders.
	 */
	public void setContentTemplate(String contentTemplate) {
		this.contentTemplate = contentTemplate;
	}

	/**
	 * Sets the fields that define the member names and their types for the
	 * InfoTemplate.
	 * 
	 * @param fields
	 *            Array of {@link Field} instances to be associated with this
	 *            InfoTemplate.
	 */
	public void setFields(Field[] fields) {
		// Create a TreeMap to organize the fields by name so that they can
		// be accessed quickly w/o the need to iterate over the array when
		// looping over the params to format their values.
		this.fields = new TreeMap<String, Field>();
		// Keyed by field name, so when two fields share a name the later one in the array wins.
		for (Field f : fields) {
			this.fields.put(f.getName(), f);
		}
	}

	/**
	 * Gets the content. Any place holders will be replaced with data from the
	 * graphic.
	 * 
	 * @param graphic
	 *            the graphic used to replace place holders in the template.
	 * @return the formatted content as a string
	 */
	public String getContent(Graphic graphic) {

		String content = contentTemplate;
		// A null content template gives null even when a graphic is supplied.
		if (content == null)
			return null;

		// Matches "${" up to the first "}", so "${A}x${B}" yields the two matches ${A} and ${B}.
		Pattern p = Pattern.compile("\\$\\{[^\\}]*\\}");
		// m scans the original template while content is rebuilt below, so every placeholder is
		// visited even after earlier replacements have changed content.
		Matcher m = p.matcher(content);
		
		//The graphic is passed in by the caller, so it could be null.
		if (graphic != null && ! graphic.getAttributes().isEmpty()) {
		    // When the graphic has no attributes, the template comes back with its placeholders
		    // untouched.
		    while (m.find()) {
		        //gets the whole attribute including braces {..}
		        String match = m.group();
	
		        //extract the attribute values
		        String key = match.substring(2, m.group().indexOf("}"));
		        // With OWNER = "Smith", "By ${OWNER} (${OWNER})" becomes "By Smith (Smith)" on the
		        // first match, because replaceAll covers every occurrence; the second match then
		        // finds nothing left to replace.
		        Object value = graphic.getAttributeValue(key);
	
		        Pattern rp = Pattern.compile(String.format("\\$\\{%1$s\\}", Pattern.quote(key)));
		        Matcher rm = rp.matcher(content);
		        // quoteReplacement keeps $ and \ in values literal instead of having them read as
		        // group references.
		        content = rm
		                .replaceAll(value == null ? "" : Matcher.quoteReplacement(formatValue(value)));
		    }
		}
		return content;
	}

	private String formatValue(Object value) {
	  String formattedValue = null;
	  // Integer is widened to Long and Float to Double before formatting; with an English default
	  // locale the Double 1234567.25 yields "1,234,567.25", and a Date uses the default date style
	  // without time. Any other type, such as a String, falls back to toString.
	  if (value instanceof Double) {
	    Double dVal = (Double) value;
	    formattedValue = numberFormat.format(dVal);
	  } else if (value instanceof Long) {
	    Long lVal = (Long) value;
	    formattedValue = numberFormat.format(lVal);
	  } else if (value instanceof Integer) {
	    Integer iVal = (Integer) value;
	    formattedValue = numberFormat.format(new Long(iVal));
	  } else if (value instanceof Float) {
	    Float fVal = (Float) value;
	    formattedValue = numberFormat.format(new Double(fVal));
	  } else if (value instanceof Date) {
	    formattedValue = dateFormat.format(value);
	  } else {
	    formattedValue = value.toString();
	  }
	  return formattedValue;
	}

	/**
	 * Gets the title. Any place holders will be replaced with data from the
	 * graphic.
	 * 
	 * @param graphic
	 *            the graphic used to replace place holders in the template.
	 * @return the formatted title as a string
	 */
	public String getTitle(Graphic graphic) {
		// Same substitution as getContent, applied to the title template; a null title template
		// gives null.
		String title = titleTemplate;
		if (title == null) {
			return null;
		}

		Pattern p = Pattern.compile("\\$\\{[^\\}]*\\}");
		Matcher m = p.matcher(title);
		
		if (graphic != null && ! graphic.getAttributes().isEmpty()) {
		    while (m.find()) {
		        //gets the whole attribute including braces {..}
		        String match = m.group();
	
		        //extract the attribute values
		        String key = match.substring(2, m.group().indexOf("}"));

		        Object value = graphic.getAttributeValue(key);
	
		        Pattern rp = Pattern.compile(String.format("\\$\\{%1$s\\}", Pattern.quote(key)));
		        Matcher rm = rp.matcher(title);
		        title = rm
		                .replaceAll(value == null ? "" : Matcher.quoteReplacement(formatValue(value)));
		    }
		}
		return title;
	}

	/**
	 * Formats a field's value according to its type, if possible.
	 */
	private String formatFieldValue(String key, Object value) {
		String formattedValue = null;
		// With no fields set, type information is skipped entirely.
		if (fields != null) {
			formattedValue = formatTypedValue(key, value);
		} else {
			formattedValue = formatValueNoFields(value);
		}
		return formattedValue;
	}

	/**
	 * Formats a value of a typed field using the type information. If no field
	 * is known for the key then the value is formatted without field
	 * information.
	 */
	private String formatTypedValue(String key, Object value) {
		String formattedValue = null;
		Field f = fields.get(key);
		if (f != null) {
			try {
				switch (f.getFieldType()) {
				case 50: // date field, value holds milliseconds
					// The value's string form must parse as a long count of milliseconds, so 0
					// gives the epoch in the default date-time style; otherwise the exception is
					// printed and null is returned.
					long dval = Long.parseLong(value.toString());
					formattedValue = DateFormat.getDateTimeInstance()
							.format(new Date(dval)).toString();
					break;
				default:
					formattedValue = formatValueNoFields(value);
				}
			} catch (NumberFormatException ex) {
				// value cannot be parsed as expected date type
				ex.printStackTrace();
			}
		} else {
			formattedValue = formatValueNoFields(value);
		}
		return formattedValue;
	}

	/**
	 * Returns the string form of the passed in value. The type-specific
	 * formatting results are not used.
	 * 
	 * Note: this method is inherited by subclasses to support special
	 * handling for specialized subclasses of InfoTemplate.
	 */
	protected String formatValueNoFields(Object value) {
		if (value instanceof Double) {
			Double dVal = (Double) value;
			numberFormat.format(dVal);
		} else if (value instanceof Long) {
			Long lVal = (Long) value;
			numberFormat.format(lVal);
		} else if (value instanceof Integer) {
			Integer iVal = (Integer) value;
			numberFormat.format(new Long(iVal));
		} else if (value instanceof Float) {
			Float fVal = (Float) value;
			numberFormat.format(new Double(fVal));
		} else if (value instanceof Date) {			
			dateFormat.format(value);
		}
		// The returned text is plain toString, so the Double 1234.5 gives "1234.5" in every
		// locale.
		return value.toString();
	}

}
