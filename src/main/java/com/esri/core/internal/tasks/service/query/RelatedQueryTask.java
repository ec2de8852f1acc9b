/*
 * Sends the related-records parameters to the layer's queryRelatedRecords endpoint and streams the
 * JSON reply into a map from source object id to feature set. parseResults reads the top-level
 * geometryType, spatialReference, fields and relatedRecordGroups in any order. readGroup collects
 * each group's records under its object id. Only after the whole reply is read are the shared
 * geometry type, spatial reference and fields applied to each group's set. The parser is closed in
 * a finally block, whether parsing succeeds or throws.
 */
package com.esri.core.internal.tasks.service.query;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.FeatureUtil;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Runs the queryRelatedRecords operation of a layer. The reply holds one group of related records
 * per source object id; each group becomes a feature set under that object id, sharing the
 * geometry type, spatial reference and fields of the reply.
 */
public class RelatedQueryTask extends ServiceTask<Map<Integer, FeatureSet>> {

	private static final long serialVersionUID = 1L;

	public RelatedQueryTask(RelatedQueryParams actionInput, String layerUrl,
			UserCredentials credentials, TaskListener<Map<Integer, FeatureSet>> listener) {
		super(actionInput, layerUrl, credentials, listener);
	}

	public RelatedQueryTask(RelatedQueryParams actionInput, String layerUrl,
			UserCredentials credentials) {
		super(actionInput, layerUrl, credentials);
	}

	@Override
	public Map<Integer, FeatureSet> execute() throws Exception {
		JsonParser jp = null;

		try {
			jp = JsonRequestHandler.requestJsonDefault(getServiceURL()
					+ "/queryRelatedRecords", actionInput.generateRequestParams(),
					getServiceCredentials());
			return parseResults(jp);
		} finally {
			if (jp != null) {
				jp.close();
			}
		}
	}

	private final Map<Integer, FeatureSet> parseResults(JsonParser jp) throws Exception {
		// The reply must open with an object; anything else ends the call with an
		// EsriServiceException.
		if (!JsonUtils.isStartObject(jp)) {
			throw new EsriServiceException("Unable to parse the related records response.");
		}
		Geometry.Type geometryType = null;
		SpatialReference sr = null;
		List<Field> fields = null;
		// Groups stay in reply order. A repeated objectId replaces the earlier records but keeps
		// its first position.
		Map<Integer, List<Graphic>> groups = new LinkedHashMap<Integer, List<Graphic>>();

		// Each pass reads a field name and then moves to its value. Every branch must leave the
		// parser on that value's last token so the next nextToken lands on the following name;
		// skipChildren does this for unknown values.
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			jp.nextToken();
			if ("geometryType".equals(name)) {
				geometryType = JsonUtils.geometryTypeFromName(jp.getText());
			} else if ("spatialReference".equals(name)) {
				sr = SpatialReference.fromJson(jp);
			} else if ("fields".equals(name) && jp.getCurrentToken() == JsonToken.START_ARRAY) {
				fields = new ArrayList<Field>();
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					fields.add(Field.fromJson(jp));
				}
			} else if ("relatedRecordGroups".equals(name) && jp.getCurrentToken() == JsonToken.START_ARRAY) {
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					readGroup(jp, groups);
				}
			} else {
				// A "fields" or "relatedRecordGroups" value that is not an array also ends up here
				// and is skipped.
				jp.skipChildren();
			}
		}

		// The sets are built after the loop because geometryType, spatialReference or fields may
		// come after relatedRecordGroups in the reply. If one is absent, null is passed for it.
		Map<Integer, FeatureSet> results = new LinkedHashMap<Integer, FeatureSet>();
		for (Map.Entry<Integer, List<Graphic>> group : groups.entrySet()) {
			FeatureSet fs = new FeatureSet();
			fs.setSpatialReference(sr);
			fs.setFields(fields);
			FeatureUtil.updateFeatureSetGeometryType(fs, geometryType);
			// A group with no records becomes a set with an empty graphics array.
			fs.setGraphics(group.getValue().toArray(new Graphic[0]));
			results.put(group.getKey(), fs);
		}
		return results;
	}

	/**
	 * Reads one {"objectId":..,"relatedRecords":[..]} group.
	 */
	private static void readGroup(JsonParser jp, Map<Integer, List<Graphic>> groups) throws Exception {
		// Array elements that are not objects are skipped without adding a group.
		if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
			jp.skipChildren();
			return;
		}
		Integer objectId = null;
		List<Graphic> records = new ArrayList<Graphic>();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			jp.nextToken();
			if ("objectId".equals(name)) {
				objectId = jp.getIntValue();
			} else if ("relatedRecords".equals(name) && jp.getCurrentToken() == JsonToken.START_ARRAY) {
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					records.add(JsonUtils.readGraphic(jp));
				}
			} else {
				jp.skipChildren();
			}
		}
		// A group without an objectId is dropped. One with an id but no relatedRecords array is
		// kept with an empty list.
		if (objectId != null) {
			groups.put(objectId, records);
		}
	}
}
