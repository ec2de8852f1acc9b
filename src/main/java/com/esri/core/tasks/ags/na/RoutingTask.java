/*
 * Client entry point for a routing service. It holds the service URL and optional credentials, and
 * on each call builds an internal RouteTask around the RouteParameters inside the given
 * parameters. solve runs that task on the calling thread and returns its result, while solveAsync
 * submits it to a shared executor and reports back through a callback.
 */
package com.esri.core.tasks.ags.na;

import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.tasks.service.na.RouteTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.tasks.CallbackTaskListener;
import com.esri.runtime.ArcGISRuntime;

import javax.swing.SwingUtilities;

/**
 * The Routing Task takes a set of stops and barriers and solves a route on a routing service.
 */
public class RoutingTask {

    /**
     * Stays null when the runtime is not licensed, since both constructors assign these fields
     * only after the licence check.
     */
    String serviceUrl;
    UserCredentials credentials;
    
    static {
        // Runs once when the class loads, before any constructor calls isLicensed.
        ArcGISRuntime.initialize();
    }

    /**
     * Create Routing Task instance. The URL is only stored if the runtime is licensed.
     * 
     * @param finderServiceUrl
     *            URL of the routing service.
     */
    public RoutingTask(String finderServiceUrl){
        if (ArcGISRuntime.isLicensed()) {
            this.serviceUrl = finderServiceUrl;
        }
    }

    /**
     * Create Routing Task instance. The URL and credentials are only stored if the runtime is licensed.
     * 
     * @param finderServiceUrl
     *            URL of the routing service.
     * @param credentials
     *            credentials used to access the secure service.
     */
    public RoutingTask(String finderServiceUrl, UserCredentials credentials){
        if (ArcGISRuntime.isLicensed()) {
            this.serviceUrl = finderServiceUrl;
            // Keeps the object returned by getCopy rather than the caller's instance; null
            // credentials stay null.
            this.credentials = (credentials == null ? null : credentials.getCopy());
        }
    }

    /**
     * Get parameters populated with the default values defined on the server.
     * 
     * @return a {@link RoutingTaskParameters} object that has the default values for a routing request.
     * @throws Exception
     *             Exception on failure to access service.
     */
    public RoutingTaskParameters getDefaultParameters() throws Exception {
        // Like solve and solveAsync, this call passes the stored credentials. The service's own
        // description replaces the settings of a fresh parameters object.
        RouteTask task = new RouteTask(null, this.serviceUrl, this.credentials, null);        
        RoutingTaskParameters retVal = new RoutingTaskParameters();
        retVal.settings = task.getServiceInfo();        
        return retVal;
    }

    /**
     * Execute the routing task defined by the parameters.
     * 
     * @param taskParameters
     *            {@link RoutingTaskParameters}
     * @throws Exception
     *             Exception on non-valid parameter settings and failure to access service.
     * @return resulting routes.
     */
    public RoutingResult solve(RoutingTaskParameters taskParameters) throws Exception {
        // A new RouteTask is built for every call from the parameters' own settings object, and
        // this call blocks until execute returns.
        RouteTask task = new RouteTask(taskParameters.getSettings(), this.serviceUrl,this.credentials, null);        
        return task.execute();
    }

    /**
     * Execute the routing task defined by the parameters asynchronously.
     * 
     * @param taskParameters
     *            {@link RoutingTaskParameters}
     * @param callback
     *            response is delivered through callback.
     */
    public void solveAsync(RoutingTaskParameters taskParameters, CallbackListener<RoutingResult> callback) {
        RouteTask task = new RouteTask(taskParameters.getSettings(), this.serviceUrl, this.credentials,
                        new CallbackTaskListener<RoutingResult>(callback, SwingUtilities.isEventDispatchThread()));
        // Returns at once; the result or failure reaches the caller only through the CallbackTaskListener.
        TaskExecutors.responseExecutor.submit(task);    
    }

}
