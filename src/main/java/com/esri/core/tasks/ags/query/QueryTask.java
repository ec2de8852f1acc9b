/*
 * Runs feature queries and related-record queries against a layer URL, either blocking the caller
 * or running on a shared executor with a callback. Each call wraps the parameter object's
 * delegate, the URL and the stored credentials into a FeatureQueryTask or a RelatedQueryTask. The
 * runtime is initialized once when the class loads, and both constructors keep their arguments
 * only when the runtime reports a license.
 */
package com.esri.core.tasks.ags.query;

import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.tasks.service.query.FeatureQueryTask;
import com.esri.core.internal.tasks.service.query.RelatedQueryTask;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureSet;
import com.esri.core.tasks.CallbackTaskListener;
import com.esri.runtime.ArcGISRuntime;

import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Performs queries on the definition of a layer resource of a map service or
 * feature service using parameters defined in Query. The query results are a
 * feature set.
 * <p/>
 * <p>
 * A query operation will typically include a where clause and geometry or both
 * to filter the results.
 * </p>
 */

public class QueryTask {

  static {
    // Runs once at class loading, so the runtime is initialized before any constructor calls
    // isLicensed.
    ArcGISRuntime.initialize();
  }

  String url;
  UserCredentials credentials;

  /**
   * Constructs query task based on the url to the layer resource.
   *
   * @param url to the layer resource.
   */
  public QueryTask(String url) {
    // Without a license, the url field stays null and the object is still returned, so later calls
    // pass a null url to the task.
    if (ArcGISRuntime.isLicensed()) {
      this.url = url;
    }
  }

  /**
   * Constructs query task based on url and credentials.
   *
   * @param url         to the layer resource.
   * @param credentials credentials to log in to the layer.
   * @throws EsriSecurityException
   */
  public QueryTask(String url, UserCredentials credentials) throws EsriSecurityException {
    if (ArcGISRuntime.isLicensed()) {
      this.url = url;
      // Stores the result of getCopy rather than the caller's object. A null credentials argument
      // leaves the field null.
      this.credentials = credentials == null ? null : credentials.getCopy();
    }
  }

  /**
   * Performs a query operation on the task's resource using parameters from the
   * given query.
   *
   * @param query a Query object containing data used in the query.
   * @return Returns a FeatureSet object with results.
   * @throws Exception
   */
  public FeatureSet execute(Query query) throws Exception {
    // Blocks the calling thread until FeatureQueryTask returns. Any exception it throws reaches
    // the caller.
    return new FeatureQueryTask(query.getDelegate(), url, credentials).execute();
  }

  /**
   * Performs a query operation on the task's resource using parameters from the
   * given query using the supplied callback.
   *
   * @param query    a Query object containing data used in the query.
   * @param callback a callback to be notified of completed request with result
   *                 FeatureSet object, or an error.
   */
  public void executeAsync(Query query, CallbackListener<FeatureSet> callback) {
    // The adapter records whether the request came from the Swing event dispatch thread. That
    // check runs here on the calling thread, before the task is queued.
    FeatureQueryTask task = new FeatureQueryTask(query.getDelegate(), url, credentials, new CallbackTaskListener<FeatureSet>(
        callback, SwingUtilities.isEventDispatchThread()));
    // Returns right after submission. The result or error arrives only through the callback.
    TaskExecutors.responseExecutor.submit(task);
  }

  /**
   * This operation is used to query feature services that support Relationships
   * and query related records in related tables.
   *
   * @param query a Query object containing data used in the query.
   * @return The query result is grouped by the relationshipId and a map is
   *         returned for each relationshipId as the key and the FeatureSet as
   *         the value.
   * @throws Exception
   */
  public Map<Integer, FeatureSet> executeRelationshipQuery(QueryRelatedRecordsParameters query) throws Exception {
    // Synchronous like execute. The returned map is keyed by relationship id.
    return new RelatedQueryTask(query.getDelegate(), url, credentials).execute();
  }
  
  /**
   * This operation is used to query feature services that support Relationships
   * and query related records in related tables.
   *
   * @param query    a Query object containing data used in the query.
   * @param callback a callback to be notified with a map of relationshipId to
   *                 FeatureSet, or an error.
   */
  public void executeRelationshipQueryAsync(QueryRelatedRecordsParameters query, CallbackListener<Map<Integer, FeatureSet>> callback) {
    // Captured on the calling thread before the task is handed to the executor, where it runs on
    // another thread.
    boolean isEventDispatchThread = SwingUtilities.isEventDispatchThread();
    RelatedQueryTask task = new RelatedQueryTask(query.getDelegate(), url, credentials, new CallbackTaskListener<Map<Integer, FeatureSet>>(callback, isEventDispatchThread));
    TaskExecutors.responseExecutor.submit(task);
    
  }
}
