package com.esri.core.internal.tasks.service.query;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.query.QueryParams;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureSet;

import org.codehaus.jackson.JsonParser;

/**
 * Runs the query operation of a layer by appending /query to the layer URL and reads the reply as
 * a feature set.
 */
public class FeatureQueryTask extends ServiceTask<FeatureSet> {

	private static final long serialVersionUID = 1L;

	public FeatureQueryTask(QueryParams actionInput, String layerUrl,
			UserCredentials credentials, TaskListener<FeatureSet> listener) {
		super(actionInput, layerUrl, credentials, listener);
	}

	public FeatureQueryTask(QueryParams actionInput, String layerUrl,
			UserCredentials credentials) {
		super(actionInput, layerUrl, credentials);
	}

	@Override
	public FeatureSet execute() throws Exception {
		JsonParser jp = null;

		try {
			jp = JsonRequestHandler.requestJsonDefault(getServiceURL()
					+ "/query", actionInput.generateRequestParams(),
					getServiceCredentials());
			// maxFeatures (0 when unset) limits the features read from the reply
			int maxFeatures = ((QueryParams) actionInput).getMaxFeatures();
			return FeatureSet.fromJson(jp, false, maxFeatures > 0 ? maxFeatures : -1);
		} finally {
			if (jp != null) {
				jp.close();
			}
		}
	}
}
