package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.io.handler.TokenRequest;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * This class is used to store the information representing a parsed Geoprocessing service.
 * Contains the supported operations, the maximum number of records allowed for a parameter
 * of type {@link GPFeatureRecordSetLayer}, the name of the MapService used to create result {@link GPMapImage}
 * parameters
 * */
public class GPServiceInfo
{
	// The version number of the service.
	private String currentVersion;
	// The description of the service.
	private String serviceDescription;
	// The number of records that can be supported by a FeatureRecordSetLayer parameter type.
	private int maximumRecords;
	// The name of the MapService that will be used to reference output images.
	private String resultMapServerName;
	// The execution type supported by the service.
	private GPTaskInfo.ExecutionType executionType;
	// The array of supported operations.
	private String[] tasks;

	/** Converts the servers gpserver JSON response to an instance of the GPServiceInfo class.
	 * @param json
	 * @return
	 * @throws Exception
	 */
	public static GPServiceInfo fromJson(JsonParser json) throws Exception
	{
		// Fields the response leaves out keep their defaults: null for the strings and for tasks,
		// and 0 for maximumRecords.
		GPServiceInfo gpServiceInfo = new GPServiceInfo();
		
		// The parser must already sit on the opening brace of the service object; otherwise
		// parsing stops before any field is read.
		if (!JsonUtils.isStartObject(json))
			throw new EsriServiceException("Unable to parse the Response for this GPTaskInfo.");
	
		// Each pass starts on a field name and steps onto its value, so every branch must leave
		// the parser on the last token of that value.
		while (json.nextToken() != JsonToken.END_OBJECT)
		{
			String name = json.getCurrentName();
			json.nextToken();
			
			if ("currentVersion".equals(name))
			{
				gpServiceInfo.setCurrentVersion(json.getText());
			}
			else if ("serviceDescription".equals(name))
			{
				gpServiceInfo.setServiceDescription(json.getText());
			}
			else if ("maximumRecords".equals(name))
			{
				// Jackson throws if this value is not numeric.
				gpServiceInfo.setMaximumRecords(json.getIntValue());
			}
			else if ("resultMapServerName".equals(name))
			{
				gpServiceInfo.setResultMapServerName(json.getText());
			}
			else if ("executionType".equals(name))
			{
				// An execution type string that is not recognized is stored as null.
				gpServiceInfo.setExecutionType(GPTaskInfo.ExecutionType.fromString(json.getText()));
			}
			else if ("tasks".equals(name))
			{
				if (json.getCurrentToken() == JsonToken.START_ARRAY)
				{
					if (json.getCurrentToken() == JsonToken.START_ARRAY)
					{
						ArrayList<String> tasks = new ArrayList<String>();

						// An empty array gives a zero-length tasks array, not null.
						while (json.nextToken() != JsonToken.END_ARRAY)
							tasks.add(json.getText());
						
						gpServiceInfo.setTasks(tasks.toArray(new String[0]));
					}
				}
			}
			else
			{
				// Skips a nested object or array in one step so the loop stays at the top level;
				// scalar values need no skipping.
				json.skipChildren();
			}
		}
		
		return gpServiceInfo;
	}
	
	/** Requests the specified JSON resource and parses the returned output into an instance of the GPServiceInfo class.
	 * Error message, if any, will be returned as an exception.
	 * @param url
	 * @return
	 */
	public static GPServiceInfo fromUrl(String url) throws Exception
	{
		return fromJson(JsonRequestHandler.requestJsonWithCredentials(url, null, null));
	}
	
	/** Requests the specified JSON resource and parses the returned output into an instance of the GPServiceInfo class.
	 * Error message, if any, will be returned as an exception.
	 * @param url
	 * @param credentials
	 * @return
	 */
	public static GPServiceInfo fromUrl(String url, UserCredentials credentials) throws Exception
	{
		return fromJson(JsonRequestHandler.requestJsonWithCredentials(url, null, TokenRequest.create(url, credentials)));
	}
	
	/** Gets an array of {@link String} containing the names of the supported tasks.
	 * @return
	 */
	public String[] getTasks()
	{
		return tasks;
	}
	
	private void setTasks(String[] tasks)
	{
		this.tasks = tasks;
	}
	
	/** Gets an {@link GPTaskInfo.ExecutionType}. Specifies the execution type for this GP task. Values: esriExecutionTypeSynchronous | esriExecutionTypeAsynchronous.
	 * @return
	 */
	public GPTaskInfo.ExecutionType getExecutionType()
	{
		return executionType;
	}
	
	private void setExecutionType(GPTaskInfo.ExecutionType executionType)
	{
		this.executionType = executionType;
	}
	
	/** Gets a String. The name of the MapService that will be used to reference output images.
	 * @return
	 */
	public String getResultMapServerName()
	{
		return resultMapServerName;
	}
	
	private void setResultMapServerName(String resultMapServerName)
	{
		this.resultMapServerName = resultMapServerName;
	}
	
	/** Gets an {@code int}. Indicates the number of records that can be supported by a FeatureRecordSetLayer parameter type.
	 * @return
	 */
	public int getMaximumRecords()
	{
		return maximumRecords;
	}
	
	private void setMaximumRecords(int maximumRecords)
	{
		this.maximumRecords = maximumRecords;
	}
	
	/** Gets a {@link String}. The description of the service.
	 * @return
	 */
	public String getServiceDescription()
	{
		return serviceDescription;
	}
	
	private void setServiceDescription(String serviceDescription)
	{
		this.serviceDescription = serviceDescription;
	}
	
	/** The version number of the service.
	 * @return
	 */
	public String getCurrentVersion()
	{
		return currentVersion;
	}
	
	private void setCurrentVersion(String currentVersion)
	{
		this.currentVersion = currentVersion;
	}
}
