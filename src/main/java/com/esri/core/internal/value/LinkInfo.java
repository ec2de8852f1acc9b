package com.esri.core.internal.value;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * One KML network link as returned by the KML conversion service: the link's id and name, and the
 * values of its Link element (href, refresh and view-refresh settings, view format and HTTP query).
 */
public class LinkInfo {

	int linkId;
	String name;
	String href;
	String refreshMode;
	int refreshInterval;
	String viewRefreshMode;
	int viewRefreshTime;
	int viewBoundScale;
	String viewFormat;
	String httpQuery;

	/**
	 * A link id of -1 marks a link whose JSON had no "id" field; a view bound scale of -1 means
	 * the view is not scaled.
	 */
	private LinkInfo() {
		linkId = -1;
		viewBoundScale = -1;
	}

	public int getLinkId() {
		return linkId;
	}

	public String getName() {
		return name;
	}

	public String getHref() {
		return href;
	}

	/**
	 * @return the refresh mode, for example "onInterval", or null.
	 */
	public String getRefreshModeValue() {
		return refreshMode;
	}

	/**
	 * @return the refresh interval in seconds.
	 */
	public int getRefreshInterval() {
		return refreshInterval;
	}

	public String getViewRefreshMode() {
		return viewRefreshMode;
	}

	/**
	 * @return the view refresh time in seconds.
	 */
	public int getViewRefreshTime() {
		return viewRefreshTime;
	}

	public int getViewBoundScale() {
		return viewBoundScale;
	}

	/**
	 * @return the query template with [bboxWest]-style placeholders, or null.
	 */
	public String getViewFormat() {
		return viewFormat;
	}

	public String getHttpQuery() {
		return httpQuery;
	}

	/**
	 * Reads {"id", "name", "href", "refreshMode", "refreshInterval", "viewRefreshMode",
	 * "viewRefreshTime", "viewBoundScale", "viewFormat", "httpQuery"}. Returns null unless
	 * positioned on an object; unknown fields are skipped whole.
	 */
	public static LinkInfo fromJson(JsonParser jp) throws Exception {
		if (!JsonUtils.isStartObject(jp)) {
			return null;
		}

		LinkInfo link = new LinkInfo();

		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String t = jp.getCurrentName();
			jp.nextToken();

			if ("id".equals(t)) {
				link.linkId = jp.getIntValue();
			} else if ("name".equals(t)) {
				link.name = text(jp);
			} else if ("href".equals(t)) {
				link.href = text(jp);
			} else if ("refreshMode".equals(t)) {
				link.refreshMode = text(jp);
			} else if ("refreshInterval".equals(t)) {
				link.refreshInterval = jp.getIntValue();
			} else if ("viewRefreshMode".equals(t)) {
				link.viewRefreshMode = text(jp);
			} else if ("viewRefreshTime".equals(t)) {
				link.viewRefreshTime = jp.getIntValue();
			} else if ("viewBoundScale".equals(t)) {
				link.viewBoundScale = jp.getIntValue();
			} else if ("viewFormat".equals(t)) {
				link.viewFormat = text(jp);
			} else if ("httpQuery".equals(t)) {
				link.httpQuery = text(jp);
			} else {
				jp.skipChildren();
			}
		}

		return link;
	}

	/**
	 * A JSON null reads as null, not as the text "null".
	 */
	private static String text(JsonParser jp) throws Exception {
		return jp.getCurrentToken() == JsonToken.VALUE_NULL ? null : jp.getText();
	}
}
