package com.esri.core.tasks.ags.identify;

import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.tasks.CallbackTaskListener;
import com.esri.runtime.ArcGISRuntime;

import javax.swing.SwingUtilities;

/**
 * {@link IdentifyTask} allows the client to identify features from given map
 * service url.  
 * <p>
 * Sample code below illustrates the usage of the class. 
 * This example identifies geometry at the map coordinate (-87.132, 37.536)
 * <br>
 * <blockquote> <code spl="block">
 * mTask = new IdentifyTask(myURLString, null);
 * IdentifyParameters mParams = new IdentifyParameters();
 * Point mPoint = new Point(-87.132, 37.536);
 * 
 * mParams.setTolerance(20); 
 * mParams.setDPI(96);
 * mParams.setLayers(new int[] {});
 * mParams.setMapWidth(800);
 * mParams.setMapHeight(600);
 * mParams.setReturnM(true);
 * mParams.setGeometry(mPoint);
 * mParams.setMapExtent(new Envelope(-119.61, 24.019, -79.245, 59.321));	
 * IdentifyResult[] results = mTask.execute(mParams);
 * </code> </blockquote>
 */
public class IdentifyTask {

    String url;

    UserCredentials credentials;

    static {
        // Runs once when the class loads, before any constructor checks the license.
        ArcGISRuntime.initialize();
    }

    /**
     * The IdentifyTask for non-token-based ArcGIS Server with service url a map service's endpoint.
     * @param url -- the URL of the ArcGIS service endpoint.
     */
    public IdentifyTask(String url) {
        // When the runtime is not licensed, url stays null, and any later request is built against
        // a null URL.
        if (ArcGISRuntime.isLicensed()) {
            this.url = url;
        }
    }

    /**
     * The IdentifyTask for token-based ArcGIS Server.
     * 
     * @param url -- the URL of the ArcGIS service endpoint.
     * @param credentials -- the credentials for accessing a token-based ArcGIS Server
     * @throws EsriSecurityException
     */
    public IdentifyTask(String url, UserCredentials credentials) throws EsriSecurityException {
        if (ArcGISRuntime.isLicensed()) {
            this.url = url;
            // Keep a private copy of the credentials
            this.credentials = (credentials == null?null:credentials.getCopy());
        }
    }

    /**
     * Execute the IdentifyTask.
     * 
     * @param identifyInput -- the wrapper of IdentifyParameterSet
     * @return IdentifyResult [] -- an array of IdentifyResult
     * @throws Exception
     */
    public IdentifyResult[] execute(IdentifyParameters identifyInput) throws Exception {
        IdentifyRequest request = new IdentifyRequest(identifyInput.getParams(),this.url, credentials);
        return request.execute();
    }

    /**
     * Execute the IdentifyTask asynchronously.
     * 
     * @param inputs -- the wrapper of IdentifyParameterSet
     * @param callback -- the feedback information from the asynchronous call.
     */
    public void executeAsync(IdentifyParameters inputs, CallbackListener<IdentifyResult[]> callback) {
    	// The listener records whether the call came from the Swing event thread, so the callback
    	// can be delivered back on that thread.
    	IdentifyRequest request = new IdentifyRequest(inputs.getParams(), this.url,credentials, new CallbackTaskListener<IdentifyResult[]>(callback,SwingUtilities.isEventDispatchThread()));
        // Validation runs in the IdentifyRequest constructor, so bad parameters throw here in the
        // calling thread rather than reaching the callback.
        TaskExecutors.responseExecutor.submit(request);
    }
}
