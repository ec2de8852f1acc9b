/*
 * Builds the query map for the KML conversion request from a KML URL, optional folder names and an
 * optional output spatial reference. validate reports whether the URL is non-empty, and the task
 * constructor requires that it is.
 */
package com.esri.core.internal.action.kml;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskInput;
import com.esri.core.internal.util.JsonUtils;

import java.util.HashMap;
import java.util.Map;

public class KMLFetchLayerInfoParameters extends TaskInput {

	public KMLFetchLayerInfoParameters(String kmlUrl, String[] folderNames, SpatialReference outSR) {
		this.url = kmlUrl;
		this.folderNames = folderNames;
		this.spatialReference = outSR;
	}

	private static final long serialVersionUID = 1L;

	// Required:
	private String url = null;

	// Optional:
	private String[] folderNames = null;

	private SpatialReference spatialReference;

	@Override
	public Map<String, String> generateRequestParams() throws Exception {

		Map<String, String> query = new HashMap<String, String>();

		// An empty or null URL adds no url entry, which matches the test in validate.
		if (url != null && url.length() > 0) {
			query.put("url", url);
		}
		
		// JsonUtils.joinStrings joins the folder names into one value. A null or empty array sends
		// no folder parameter.
		if(folderNames != null && folderNames.length > 0)
		{
			query.put("folder", JsonUtils.joinStrings(folderNames));
		}		
		
		if(spatialReference != null)
		{
			// A well-known ID wins over WKT: an ID of 4326 gives {"wkid":4326}. The WKT text is
			// used only when the ID is -1 or lower, and with neither, outSR is left out.
			if(spatialReference.getID() > -1)
			{
				query.put("outSR", "{\"wkid\":"+spatialReference.getID()+"}");
			}
			else if(spatialReference.getText() != null)
			{
				// the WKT is a JSON string value, so quote and escape it
				String wkt = spatialReference.getText().replace("\\", "\\\\").replace("\"", "\\\"");
				// Example: WKT text a"b becomes {"wkt":"a\"b"}, so the value stays a valid JSON
				// string.
				query.put("outSR", "{\"wkt\":\""+wkt+"\"}");				
			}				
		}

		return query;
	}

	@Override
	public boolean validate() {
		if(url != null && url.length() > 0)
			return true;
		return false;		
	}

}
