package com.esri.core.portal;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.io.handler.TokenRequest;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.service.PortalGroupQueryTask;
import com.esri.core.internal.tasks.service.PortalItemSearchTask;
import com.esri.core.internal.tasks.service.PortalTaskInput;
import com.esri.core.internal.tasks.service.PortalInfoTask;
import com.esri.core.internal.tasks.service.ServerVersionTask;
import com.esri.core.internal.tasks.service.PortalUserTask;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonParser;

/**
 *
 * Represents an ArcGIS portal available at ArcGIS.com or using an ArcGIS for
 * Server component. From here, you can:
 * <ul>
 * <li>Query portal items and groups
 * <li>Return a {@link PortalUser} by calling {@link #fetchUser()}
 * </ul>
 * **/
public class Portal {
    static final String NOT_CONNECTED_MESSAGE = "This portal has not yet connected successfully. Please wait for the PortalListener "
            + "callback before using this method.";
    private final String url;

    private volatile String sharingUrl;
    private String version = null;

    volatile UserCredentials credentials;
    private PortalUser currentUser = null;
    private PortalInfo info = null;
    final AtomicBoolean preVersion162 = new AtomicBoolean(false);

    /**
     * The default culture for the current Locale.
     */
    public static String DEFAULT_CULTURE;

    static {
        // DEFAULT_CULTURE is language and country joined by a dash, for example "en-US". It is
        // null when either part is blank.
        Locale myLoc = Locale.getDefault();
        if (myLoc != null) {
            String lgg = myLoc.getLanguage();
            String country = myLoc.getCountry();
            if (lgg != null && !"".equals(lgg.trim())
                    && country != null && !"".equals(country.trim())) {
                DEFAULT_CULTURE = lgg + '-' + country;
            } else
                DEFAULT_CULTURE = null;
        } else
            DEFAULT_CULTURE = null;
    }

    /**
     * Creates an instance of a portal.
     *
     * @param url
     *            the portal URL
     * @param credentials
     *            user credentials
     */
    public Portal(String url, UserCredentials credentials) {
        this(url, null, credentials);
    }

    /**
     * Creates an instance of a portal.
     *
     * @param url
     *            the portal URL
     * @param sharingUrl
     *            the portal sharing url
     * @param credentials
     *            user credentials
     */
    public Portal(String url, String sharingUrl, UserCredentials credentials) {
        if (url != null && url.trim().length() != 0) {
            // Only one trailing slash is removed, so the paths appended later, such as
            // "/sharing/rest", do not produce "//".
            this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
            this.sharingUrl = sharingUrl;

             // Credentials are set after sharingUrl so that an explicit sharing URL can supply the
             // token service URL.
             setCredentials(credentials);
        } else
            throw new IllegalArgumentException("Portal URL == null");
    }

    /**
     * @exclude
     * File and Network utility
     */
    public InputStream fetchTxtFileContents() {
        InputStream input = null;
        HttpClient f_client = null;
        try {
            // The caller owns the returned stream. Null is returned when there is no entity or
            // when any exception occurs.
            HttpUriRequest f_req = new HttpGet(this.url + "/arcgismobile.txt");
            f_client = new DefaultHttpClient();
            HttpResponse response = f_client.execute(f_req);
            HttpEntity result = response.getEntity();
            if (result != null) {
                input = new ByteArrayInputStream(EntityUtils.toByteArray(result));
            }
            return input;

        } catch (Exception e) {

        } finally {
            if (f_client != null) {
                f_client.getConnectionManager().shutdown();
            }
        }
        return null;
    }

    /**
     * Queries for portal items.
     * Performs an asynchronous query and calls
     * {@link PortalListener#onCallback(Object)} if successful.
     *
     * @param queryParams
     *            the search parameters
     * @param listener
     *            callback to receive the result
     */
    @Deprecated
    public void findItems(PortalQueryParams queryParams,
                         final PortalListener<PortalQueryResultSet<PortalItem>> listener) {
        PortalTaskInput task = new PortalTaskInput(this);
        task.setQueryParams(queryParams);
        PortalItemSearchTask searchTask = new PortalItemSearchTask(
                task, findSharingUrl(), credentials,
                new TaskListener<PortalQueryResultSet<PortalItem>>() {
                    @Override
                    public void onError(Throwable error) {
                        listener.onError(error);
                    }

                    @Override
                    public void onCompletion(short status,
                                             PortalQueryResultSet<PortalItem> result) {

                        // Only a completion with status 1 reaches the listener; other statuses
                        // are dropped.
                        if (status == TaskListener.ON_OK) {
                            listener.onCallback(result);
                        }

                    }

                });
        TaskExecutors.responseExecutor.submit(searchTask);
    }

    /**
     * Synchronously queries portal items.
     *
     * @param queryParams
     *            the search parameters
     *
     * @return a result set of Portal items
     * @throws Exception
     *             if a connection error occurred
     */
    public PortalQueryResultSet<PortalItem> findItems(PortalQueryParams queryParams) throws Exception {
        PortalTaskInput task = new PortalTaskInput(this);
        task.setQueryParams(queryParams);
        // findSharingUrl may make a network request on its first call.
        PortalItemSearchTask searchTask = new PortalItemSearchTask(task, findSharingUrl(), credentials);

        return searchTask.execute();
    }

    /**
     * Queries for groups.
     * Performs an asynchronous query and calls
     * {@link PortalListener#onCallback(Object)} if successful.
     *
     * @param queryParams
     *            the search parameters
     * @param listener
     *            callback to receive the result
     */
    @Deprecated
    public void findGroups(PortalQueryParams queryParams, final PortalListener<PortalQueryResultSet<PortalGroup>> listener) {
        PortalTaskInput task = new PortalTaskInput(this);
        task.setQueryParams(queryParams);
        PortalGroupQueryTask searchTask = new PortalGroupQueryTask(task,
                findSharingUrl(), credentials,
                new TaskListener<PortalQueryResultSet<PortalGroup>>() {
                    @Override
                    public void onError(Throwable error) {
                        listener.onError(error);
                    }

                    @Override
                    public void onCompletion(short status, PortalQueryResultSet<PortalGroup> result) {
                        if (status == TaskListener.ON_OK) {
                            listener.onCallback(result);
                        }
                    }
                });
        TaskExecutors.responseExecutor.submit(searchTask);
    }

    /**
     * Synchronously queries for groups.
     *
     * @param queryParams
     *            the search parameters
     *
     * @return a result set of Portal groups
     * @throws Exception
     *             if error occurred while connecting to the portal.
     */
    public PortalQueryResultSet<PortalGroup> findGroups(PortalQueryParams queryParams) throws Exception {
        PortalTaskInput task = new PortalTaskInput(this);
        task.setQueryParams(queryParams);
        PortalGroupQueryTask searchTask = new PortalGroupQueryTask(task, findSharingUrl(), credentials);

        return searchTask.execute();
    }

    /**
     * Returns this portal's URL.
     *
     * @return Portal URL
     */
    public String getUrl() {
        return this.url;
    }

    /**
     * Returns this portal's sharing URL.
     *
     *
     * @return Portal sharing URL
     */
    public String findSharingUrl() {
        // The sharing URL is resolved lazily. A version request probes "/sharing/rest"; if it
        // fails, "/sharing" is used and the portal is marked preVersion162. preVersion162 also
        // serves as the lock shared with fetchVersion.
        if (this.sharingUrl == null) { // the sharing url is not explicitly set
            synchronized (preVersion162) {
                try {
                    this.loadVersion(this.url + "/sharing/rest");
                    this.sharingUrl = this.url + "/sharing/rest";
                    preVersion162.set(false);
                }
                catch (Exception err) {// no /rest endpoint
                    this.sharingUrl = this.url + "/sharing";
                    preVersion162.set(true);
                }

                if (this.credentials != null && this.credentials.getTokenServiceUrl() == null) {
                   if (this.sharingUrl != null) {
                     String tempStr = this.sharingUrl;
                     tempStr = tempStr.replace("http://", "https://");
                     this.credentials.setTokenServiceUrl(tempStr + "/generateToken");
                   }
                }
            }
        }
        return sharingUrl;
    }
    /**
     * Returns user credentials.
     *
     * @return user credentials
     */
    public UserCredentials getCredentials(){
        // Returns the result of getCopy() rather than the held instance.
        return credentials == null ? null : credentials.getCopy();
    }

    /**
     * Set the credentials for the portal object
     *
     * @param credentials the credentials
     */
    private void setCredentials(UserCredentials credentials) {
      if (credentials == null) {
          this.credentials = credentials;
          return;
      }

      // With no sharing URL given at construction, the token URL is left unset here and is filled
      // in later by findSharingUrl.
      if (credentials.getTokenServiceUrl() == null)
      {
          if (this.sharingUrl != null) {
            String tempStr = this.sharingUrl;
            tempStr = tempStr.replace("http://", "https://");
            // This sets the token URL on the caller's object before it is copied, so the caller's
            // credentials receive it too.
            credentials.setTokenServiceUrl(tempStr + "/generateToken");
          }
      }

      this.credentials = credentials.getCopy();
    }

    /**
     * Synchronously fetches the current user; returns null if there are no
     * credentials or no user name.
     * @exclude
     */
    public PortalUser fetchUser() throws Exception {
        // The user is cached after the first fetch. It stays null when there are no credentials or
        // no user name.
        if (currentUser == null && credentials != null && credentials.getUserName() != null) {
            PortalTaskInput task = new PortalTaskInput(this);

            PortalUserTask t = new PortalUserTask(task,findSharingUrl(), credentials);
            currentUser = t.execute();
        }
        return currentUser;
    }

    /**
     * @exclude
     */
    public PortalInfo fetchPortalInfo() throws Exception {
        if (info == null) {
            PortalTaskInput task = new PortalTaskInput(this);

            PortalInfoTask t = new PortalInfoTask(task,findSharingUrl(), credentials);
            info = t.execute();
        }
        return info;
    }

    /**
     * @exclude
     */
    public String fetchVersion() throws Exception {
        // version may already have been set as a side effect of findSharingUrl, which calls
        // loadVersion.
        if (version == null) {
            synchronized (preVersion162) {
                if (this.sharingUrl == null) {
                    try {
                        this.loadVersion(this.url + "/sharing/rest");
                        this.sharingUrl = this.url + "/sharing/rest";
                        preVersion162.set(false);
                    }
                    catch (Exception err) {// no /rest endpoint
                        this.sharingUrl = this.url + "/sharing";
                        // Unlike findSharingUrl, a failure on the "/sharing" fallback propagates
                        // to the caller.
                        loadVersion(this.sharingUrl);
                        preVersion162.set(true);
                    }
                }
                else
                    loadVersion(this.sharingUrl);
            }
        }

        return version;
    }

    /**
     * Stores the result in the version field as a side effect.
     */
    private void loadVersion(String sharinUrl) throws Exception {
        PortalTaskInput task = new PortalTaskInput(this);

        ServerVersionTask versionTask = new ServerVersionTask(task, sharinUrl, credentials);
        version = versionTask.execute();
    }

    /**
     * @exclude
     * Request utility against portal URL
     */
    public JsonParser sendRequest(String urlString) throws EsriSecurityException,Exception {
        return JsonRequestHandler.requestJsonWithCredentials(urlString, null, TokenRequest.create(urlString,credentials));
    }

    /**
     * @exclude
     */
    public boolean isPreVersion162() {
        // Runs the sharing URL probe first so that the flag reflects the actual portal.
        findSharingUrl();//trigger loading!
        return preVersion162.get();
    }

    /**
     * @exclude
     */
    public JsonParser postRequest(String urlString) throws EsriSecurityException,Exception {
        return JsonRequestHandler.requestJsonPost(urlString, null, true, TokenRequest.create(urlString,credentials));
    }

    @Override
    public String toString() {
        return "Portal [portalUrl=" + url + ", sharingUrl=" + sharingUrl + ", version=" + version + ", credentials=" + credentials
                + ", currentuser=" + currentUser + ", info=" + info + "]";
    }
}
