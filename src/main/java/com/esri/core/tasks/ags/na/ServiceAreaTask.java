/*
 * Client entry point for a service area service that mirrors RoutingTask. It keeps a URL and
 * optional credentials, and on each call wraps the parameters' delegate in the internal task of
 * the same simple name. solve blocks and returns the parsed result, while solveAsync submits the
 * task to a shared executor and answers through a callback.
 */
package com.esri.core.tasks.ags.na;

import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.tasks.CallbackTaskListener;
import com.esri.runtime.ArcGISRuntime;

import javax.swing.SwingUtilities;

/**
 * The service area task takes a set of facilities and solves service areas on a service area service.
 * 
 */
public class ServiceAreaTask {

    /**
     * Null when the runtime was not licensed at construction, because both constructors set these
     * fields only inside the licence check.
     */
    String serviceUrl;
    UserCredentials credentials;
    
    static {
        // Runs once when the class loads, before any constructor's isLicensed check.
        ArcGISRuntime.initialize();
    }
    
    /**
     * Constructs a ServiceAreaTask. The URL is only stored if the runtime is licensed.
     * 
     * @param finderServiceUrl
     *            URL of the service area service.
     */
    public ServiceAreaTask(String finderServiceUrl){
        if (ArcGISRuntime.isLicensed()) {
            this.serviceUrl = finderServiceUrl;
        }
    }

    /**
     * Constructs a ServiceAreaTask. The URL and credentials are only stored if the runtime is licensed.
     * 
     * @param finderServiceUrl
     *            URL of the service area service.
     * @param credentials
     *            credentials used to access the secure service.
     */
    public ServiceAreaTask(String finderServiceUrl, UserCredentials credentials){
        if (ArcGISRuntime.isLicensed()) {
            this.serviceUrl = finderServiceUrl;
            // Stores the result of getCopy, not the caller's object; null stays null.
            this.credentials = (credentials == null ? null : credentials.getCopy());
        }
    }
    
    /**
     * Get parameters populated with the default values defined on the server.
     * 
     * @return A {@link ServiceAreaTaskParameters} object that has the default values for a service area
     *         request.
     * @throws Exception
     *             on failure to access the service.
     */
    public ServiceAreaTaskParameters getDefaultParameters() throws Exception {
        // Fully qualified because this public class has the same simple name as the internal task.
        // Like solve, this call passes the stored credentials.
        com.esri.core.internal.tasks.service.na.ServiceAreaTask task = new com.esri.core.internal.tasks.service.na.ServiceAreaTask(
                null, this.serviceUrl, this.credentials, null);

        ServiceAreaTaskParameters retVal = new ServiceAreaTaskParameters();
        // The server's description replaces the delegate of a fresh parameters object.
        retVal.delegate = task.getServiceInfo();
        return retVal;
    }

    /**
     * Execute the service task defined by the parameters.
     * 
     * @param taskParameters
     *            A {@link ServiceAreaTaskParameters} object that defines the service area request.
     * @throws Exception
     *             on non-valid parameter settings or failure to access the service.
     * @return Service area output.
     */
    public ServiceAreaResult solve(ServiceAreaTaskParameters taskParameters) throws Exception {
        // A new internal task is built on every call from the delegate of taskParameters, and the
        // call blocks until execute returns.
        com.esri.core.internal.tasks.service.na.ServiceAreaTask task = new com.esri.core.internal.tasks.service.na.ServiceAreaTask(
                taskParameters.getDelegate(), this.serviceUrl, this.credentials, null);

        return task.execute();
    }

    /**
     * Execute the service area task defined by the parameters asynchronously.
     * 
     * @param taskParameters
     *            A {@link ServiceAreaTaskParameters} object that defines the service area request.
     * @param callback
     *            response is delivered through callback.
     */
    public void solveAsync(ServiceAreaTaskParameters taskParameters, CallbackListener<ServiceAreaResult> callback) {
        com.esri.core.internal.tasks.service.na.ServiceAreaTask task = new com.esri.core.internal.tasks.service.na.ServiceAreaTask(
                taskParameters.getDelegate(), this.serviceUrl, this.credentials,
                new CallbackTaskListener<ServiceAreaResult>(callback, SwingUtilities.isEventDispatchThread()));

        // Returns without waiting; the outcome arrives only through the callback.
        TaskExecutors.responseExecutor.submit(task);
    }

}
