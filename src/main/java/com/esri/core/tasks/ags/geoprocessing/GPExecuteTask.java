/*
 * Runs a geoprocessing task synchronously. fetchResult sends the task parameters to the service
 * URL plus "/execute" with the service credentials and parses the JSON reply into a
 * GPResultResource. execute then stores that result's messages in the inherited messages field and
 * returns its output parameters.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.util.Map;

/* package-private */class GPExecuteTask extends GPGeoprocessTask<GPParameter[]>
{

    private static final long serialVersionUID = 1L;
	public GPExecuteTask(GPTaskParams taskParams, String baseUrl, UserCredentials credentials) 
	{
		super(taskParams, baseUrl, credentials);
	}
	
    public GPExecuteTask(GPTaskParams taskParams, String baseUrl, UserCredentials credentials,
			TaskListener<GPParameter[]> callback) 
	{
    	super(taskParams, baseUrl, credentials, callback);

		// Only this constructor checks for null parameters, and only after super has run; the
		// other constructor passes null straight through.
		if (taskParams == null)
			throw new EsriServiceException("The geoprocess execute task requires input parameters");
	}

	@Override
	public GPParameter[] execute() throws Exception
	{
        GPResultResource result = null;
        
		result = fetchResult();
		
		messages = result.getMessages();
		
		return result.getOutputParameters();
	}

	GPResultResource fetchResult() throws Exception 
	{
		// The cast relies on the action input being the GPTaskParams given to a constructor.
		GPTaskParams taskParams = (GPTaskParams)getActionInput();
        String url = getServiceURL() + "/execute";
        Map<String, String> params = taskParams.generateRequestParams();
        return GPResultResource.fromJson(JsonRequestHandler.requestJsonWithCredentials(url, params, getServiceCredentials()));
	}
}
