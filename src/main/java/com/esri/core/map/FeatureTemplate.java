/*
 * Describes a template for new features: a name, a description, default attribute values and a
 * drawing tool. DRAWING_TOOL maps each tool constant to the string used in JSON. fromJson reads a
 * template object key by key, turning the tool string into a constant and keeping only the
 * attributes of the prototype graphic.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Feature templates store default values for each field. The templates can be
 * used by editing tools to create new features and set the default attributes
 * for every new feature.
 * 
 */
public class FeatureTemplate implements Serializable
{

	private static final long serialVersionUID = 1L;
	private String name;
	private String description;
	private Map<String, Object> prototype;
	/**
	 * Null when the JSON had no drawingTool key or named a tool that is not in the enum.
	 */
	private DRAWING_TOOL drawingTool;

	/** Drawing tools */
	public enum DRAWING_TOOL
	{
		NONE("esriFeatureEditToolNone"),
		POINT("esriFeatureEditToolPoint"),
		LINE("esriFeatureEditToolLine"),
		POLYGON("esriFeatureEditToolPolygon"),
		AUTO_COMPLETE_POLYGON("esriFeatureEditToolAutoCompletePolygon"),
		CIRCLE("esriFeatureEditToolCircle"),
		ELLIPSE("esriFeatureEditToolEllipse"),
		RECTANGLE("esriFeatureEditToolRectangle"),
		FREEHAND("esriFeatureEditToolFreehand"),
		TRIANGLE("esriFeatureEditToolTriangle"),
		LEFT_ARROW("esriFeatureEditToolLeftArrow"),
		RIGHT_ARROW("esriFeatureEditToolRightArrow"),
		UP_ARROW("esriFeatureEditToolUpArrow"),
		DOWN_ARROW("esriFeatureEditToolDownArrow"),
		TEXT("esriFeatureEditToolText");

		/**
		 * The JSON string for this tool; fromString compares against it exactly, with case
		 * mattering.
		 */
		String value;

		DRAWING_TOOL(String value)
		{
			this.value = value;
		}

		/**
		 * Returns the drawing tool.
		 * 
		 * @return The drawing tool.
		 */
		public String getValue()
		{
			return value;
		}

		/**
		 * Returns a {@link DRAWING_TOOL} from string.
		 * 
		 * @param text
		 *            the text.
		 * @return a {@link DRAWING_TOOL}.
		 */
		public static DRAWING_TOOL fromString(String text)
		{
			// A null name maps to null, as does any string that matches no constant, so callers
			// must handle null.
			if (text == null)
			{
				return null;
			}

			// A linear search over all constants; with fifteen tools the cost is negligible.
			for (DRAWING_TOOL tool : EnumSet.allOf(DRAWING_TOOL.class))
			{
				if (tool.value.equals(text))
				{
					return tool;
				}
			}
			return null;
		}
	}

	/**
	 * Create a template from a precomputed prototype and a drawing tool.
	 * 
	 * @param name
	 *            the name
	 * @param description
	 *            the description
	 * @param prototype
	 *            Prototypical feature attributes.
	 * @param drawingTool
	 *            the drawing tool
	 */
	public FeatureTemplate(String name, String description, Map<String, Object> prototype,
			DRAWING_TOOL drawingTool)
	{
		// All four values are stored as given; the prototype map is kept, not copied.
		this.name = name;
		this.description = description;
		this.prototype = prototype;
		this.drawingTool = drawingTool;
	}

	/**
	 * Parameterless constructor.
	 */
	public FeatureTemplate()
	{
	}

	/**
	 * Returns the name.
	 * 
	 * @return the name.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Returns the description.
	 * 
	 * @return the description
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * Returns Prototypical feature attributes.
	 * 
	 * @return the prototype Prototypical feature attributes.
	 */
	public Map<String, Object> getPrototype()
	{
		return prototype;
	}

	/**
	 * Returns the drawing tool.
	 * 
	 * @return The drawing tool.
	 */
	public DRAWING_TOOL getDrawingTool()
	{
		return drawingTool;
	}

	public static FeatureTemplate fromJson(JsonParser jsonParser) throws Exception
	{
		// Unlike FeatureSet.fromJson, this checks the current token without advancing, so the
		// caller must already be on the opening brace.
		if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT)
			return null;
		FeatureTemplate template = new FeatureTemplate();
		while (jsonParser.nextToken() != JsonToken.END_OBJECT)
		{
			String fieldname = jsonParser.getCurrentName();
			// Steps onto the value so each branch reads it directly.
			jsonParser.nextToken();
			if ("name".equals(fieldname))
			{
				template.name = jsonParser.getText();
			}
			else if ("description".equals(fieldname))
			{
				template.description = jsonParser.getText();
			}
			else if ("drawingTool".equals(fieldname))
			{
				String toolName = jsonParser.getText();
				// Only a present tool name is looked up; an unknown one still leaves drawingTool
				// null.
				if (toolName != null)
				{
					template.drawingTool = DRAWING_TOOL.fromString(toolName);
				}
			}
			else if ("prototype".equals(fieldname))
			{
				// The prototype is read as a graphic and only its attributes are kept, so any
				// geometry in it is dropped.
				Graphic g = JsonUtils.readGraphic(jsonParser);
				if (g != null)
				{
					template.prototype = g.getAttributes();
				}
			}
			else
			{
				// Unknown keys are skipped together with their nested content.
				jsonParser.skipChildren();
			}
		}
		return template;
	}
}
