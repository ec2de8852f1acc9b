package com.esri.core.internal.catalog;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.io.handler.TokenRequest;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.portal.WebMap;

import java.io.InterruptedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * An Object representing the Arcgis/Data Catalog containing data and the
 * information about the contents. Information may include details about
 * Web Maps, Feature Collection, groups, user and related content.
 * A Catalog can be initialized using the
 * {@link #Catalog(URL)} constructor with an appropriate URL
 * */
public class Catalog {

    //catalog server's url
    private URL portalUrl = null;

    //members to maintain the signed in state of the current user
    private String username = null;
    /**
     * The password is kept in memory after sign-in because getUserToken calls signIn again with it
     * once the token expires.
     */
    private String password = null;
    private String userToken = null;
    /**
     * Set from the "expires" field of the token response and read as milliseconds since the epoch.
     * It is cleared together with userToken.
     */
    private Date tokenExpiration = null;

    /**
     * Fetched on the first getSignedInUser call and reused until signOut.
     */
    private User signedInUser;

    //Credentials to access content server
    private TokenRequest credentials;

    /**
     * Static, so one value is shared by every Catalog in the process. 60 * 60 = 3600 seconds.
     */
    private static long defaultTokenExpirationTime = 60L * 60L;// 60 minutes
    /**
     * 60 * 60 * 24 * 365 = 31536000 seconds. Leap days are not counted.
     */
    private static long maxTokenExpirationTime = 60L * 60L * 24L * 365L; //365 days

    /**
     * Instantiates a new Catalog object that operates as a user
     * <p>When the Catalog is not signed in, it will function
     * as an anonymous user.
     * For example, you could use it to browse and search public content.</p>
     * <p>When a Catalog is signed in using {@link #signIn}, it will function as the user
     * <p>As a logged in user it can access and utilize private items and
     * selected group memberships</p>
     * @param portal URL to the Portal or Arcgis/Data Catalog
     **/
    public Catalog(URL portal) {
        this.portalUrl = portal;
    }

    /**
     * Sets the default token expiration in seconds that will be used when generating tokens
     * The default expiration is 1 hour or 3600 seconds.  The maximum is 1 year or 31536000 seconds.
     * <p>This is exposed to allow user to have control of how long a token shall last</p>
     *
     * @param expirationTime the expiration time in seconds
     * @throws CatalogException if the expiration time exceeds the maximum
     */
    public void setDefaultTokenExpirationTime(long expirationTime) throws CatalogException {
        // Only values above 31536000 are rejected. The new value applies to the next signIn of any
        // Catalog, including the automatic re-sign-in after expiry.
        if (expirationTime > maxTokenExpirationTime) {
            throw new CatalogException("Token expiration cannot exceed a maximum of 1 year");
        }
        defaultTokenExpirationTime = expirationTime;
    }

    /** Sign in to Service and create the credentials handler.
     * @param username User name.
     * @param password Password.
     * @throws EsriSecurityException if the handler cannot be created for given credentials.
     */
    public void signInToMCS(String username, String password) throws EsriSecurityException {
        // The handler is built from the lowercased portal URL with its last path segment replaced
        // by "rest/". See createHandler.
        this.credentials = createHandler(portalUrl.toString().toLowerCase(), username, password);
    }

    /** Sign in to portal and generate a token.
     * <p>When {@link Catalog} is signed in it may generate new
     * token if the old has expired,
     * using the same credentials used by latest signIn</p>
     * <p>Also can be used to refresh an existing token</p>
     *
     * @param username User name.
     * @param password Password.
     * @throws CatalogException if token cannot be generated for given credentials.
     */
    public void signIn(String username, String password) throws CatalogException {

        // The expiration is sent as a count of seconds in text form, "3600" by default. The
        // referer is the portal URL itself.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("username", username);
        params.put("password", password);
        params.put("referer", portalUrl.toString());
        params.put("expiration", defaultTokenExpirationTime + "");

        try {
            JsonParser jp = JsonRequestHandler.requestJson(portalUrl + "/sharing/generateToken", params);

            // The response is read as a flat object. Each pass stands on a field name, and the
            // following nextToken moves to that field's value.
            while (jp.nextToken() !=  JsonToken.END_OBJECT) {
                String key = jp.getCurrentName();
                jp.nextToken();
                if(key.equals("token")){
                    userToken = jp.getText();
                }
                else if(key.equals("expires")){
                    // The number is passed straight to Date, so "expires" must be in milliseconds
                    // since the epoch.
                    tokenExpiration = new Date(jp.getLongValue());
                }
            }
            // after successfully generated a token
            this.username = username;
            // Both values are stored only after the response parsed. A failed sign-in leaves the
            // earlier user name and password in place for re-sign-in.
            this.password = password;

        }catch (Exception e) {
            throw new CatalogException("Sign in failed", e);
        }
    }

    /** Returns the {@link Folder} objects from the signed in Catalog.
     *  Folder will contain all the user's Items.
     **/
    public List<Folder> getMyContents() throws CatalogException {

        // getUserToken may renew an expired token by signing in again. A caller that is not signed
        // in gets an unchecked RuntimeException, not a CatalogException.
        if (getUserToken() == null) {
            throw new RuntimeException("Access denied. User content is accessible only to signed in users");
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", this.getUserToken());

        List<Folder> folders = new ArrayList<Folder>();

        //create root folder
        Folder rootFolder = new Folder(this, true);

        try {
            // The user name stored by the last successful signIn decides whose content is listed.
            String reqUrl = portalUrl +  "/sharing/content/users/" + username;
            JsonParser jp = JsonRequestHandler.requestJson(reqUrl, params);

            while (jp.nextToken() != JsonToken.END_OBJECT) {

                String key = jp.getCurrentName();
                jp.nextToken();
                if (key.equals("currentFolder")) {
                    // setting the name to "root" for identification of the root folder
                    jp.getText();
                    rootFolder.setFolderName("root");
                } else if (key.equals("username")) {
                    rootFolder.setUsername(jp.getText());
                } else if (key.equals("items")) {
                    // must be an array
                    if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
                        // Thrown inside the try block, so the caller receives it as a
                        // CatalogException.
                        throw new RuntimeException("Invalid Json response..");
                    }
                    List<Item> items = new ArrayList<Item>();
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        // Root items are given the portal URL. Items read in
                        // getWebMapsFromContentServer are created without it.
                        Item item = new Item(portalUrl);
                        item.fromJson(jp, null, this);
                        items.add(item);
                    }
                    rootFolder.setItems(items);

                } else if (key.equals("folders")) {
                    // must be an array
                    if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
                        throw new RuntimeException("Invalid Json response..");
                    }
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        Folder folder = new Folder(this, false);
                        while (jp.nextToken() !=  JsonToken.END_OBJECT) {
                            String folderKey = jp.getCurrentName();
                            jp.nextToken();
                            if (folderKey.equals("username")) {
                                folder.setUsername(jp.getText());
                            } else if (folderKey.equals("id")) {
                                folder.setId(jp.getText());
                            } else if (folderKey.equals("title")) {
                                folder.setFolderName(jp.getText());
                            } else if (folderKey.equals("created")) {
                                 // "created" is read as milliseconds since the epoch.
                                 folder.setCreatedDate(new Date(jp.getLongValue()));
                            }
                        }
                        folders.add(folder);
                    }
                }
            }
            // The root folder is inserted last but at index 0. The returned list therefore always
            // starts with it, even when "folders" is absent or empty.
            folders.add(0, rootFolder);
            return folders;

        }catch (Exception e) {
            throw new CatalogException("Unable to retrieve user's content", e);
        }

    }

    /** Returns the {@link Group} objects from the signed in Catalog.
     */
    public List<Group> getMyGroups() throws CatalogException {
        // The token is checked first so that an anonymous caller gets this message instead of the
        // one from getSignedInUser.
        if (getUserToken() == null) {
            throw new CatalogException("Access denied. User groups is accessible only to signed in users");
        }
        return getSignedInUser().getGroups();
    }

    /**
     * Sign out from the Catalog. A new token will be needed the next time if operations are invoked requiring permission.
     */
    public void signOut() {
        // With the token cleared, getUserToken returns null. Later calls send no token and do not
        // sign in again.
        userToken = null;
        tokenExpiration = null;
        signedInUser = null;
        if (credentials != null) {
            try {
                // A failure here is ignored so that sign-out always completes and the handler is
                // dropped.
                TokenRequest.verifyCredentials(credentials.url);
            } catch (EsriSecurityException e) {
                // just ignore
            }
            credentials = null;
        }
    }

    /** Returns the {@link User} signed in to the Catalog
     */
    public User getSignedInUser() throws CatalogException {

        if (getUserToken() == null) {
            throw new CatalogException("There is no signed in user at this time");
        }

        if (signedInUser == null) {
            HashMap<String, String> params =  new HashMap<String, String>();
            params.put("token", getUserToken());
            try{
                // The request depends on the user name stored by signIn.
                JsonParser jp = JsonRequestHandler.requestJson(portalUrl + "/sharing/community/users/" + username, params);
                signedInUser = new User();
                signedInUser.fromJson(jp, null, this);
            }  catch (Exception e) {
                throw new CatalogException("Unable to get User info for the signed in user", e);
            }
        }
        return signedInUser;
    }

    /** Returns the web map {@link Item} objects featured by the group "Esri Featured Content" owned by esri.
     * <p>The given type is applied as a {@link Filter} on the results.</p>
     * @param type the type of item to search for. The following are available to be searched:
     * <ul>
     * <li> {@link Item.ItemType#WEB_MAP WEB_MAP}</li>
     * <li> {@link Item.ItemType#FEATURE_COLLECTION FEATURE_COLLECTION}</li>
     * </ul>
     * @return the filtered {@link ResultCursor} list of <code>Item</code>
     */
    public ResultCursor<Item> searchFeaturedMaps(Item.ItemType type) throws CatalogException {

        String groupUrl = portalUrl + "/sharing/community/groups";

        // find the group "Esri Featured Content"
        try {
            HashMap<String, String> params =  new HashMap<String, String>();
            // Finds the featured-content group by title and owner. This request is sent without a
            // token.
            params.put("q", "\"Esri Featured Content\" AND owner:esri");
            JsonParser jp = JsonRequestHandler.requestJson(groupUrl, params);

           ResultCursor<Group> cursor = new ResultCursor<Group>(this, groupUrl, params, jp, Group.class, null);

            // Exactly one match is expected. The check runs only when assertions are enabled;
            // otherwise the first result is used.
            assert (cursor.getCount() == 1);
            Group featuredGrp = cursor.nextElement();

            String reqURL = portalUrl + "/sharing/content/items/" + featuredGrp.getFeaturedItemId() + "/relatedItems";
            // The same map is reused for the related-items request, so the group query is removed
            // first.
            params.clear();

            // The server is always asked for web maps. The requested type is applied to the
            // results through the Filter.
            params.put("q", "type:\"Web Map\"");
            params.put("relationshipType", "FeaturedItems2Item");
            params.put("direction", "forward");

            if (getUserToken() != null) {
                params.put("token", getUserToken());
            }
            jp = JsonRequestHandler.requestJson(reqURL, params);

            return new ResultCursor<Item>(this, reqURL, params, jp, Item.class, new Filter(type));

        }  catch (Exception e) {
            throw new CatalogException("Search for Featured Maps failed.", e);
        }
    }

    /** Returns the Web Maps present in the private content server.
     * @return the {@link List} of <code>Folder</code> objects
     */
    public List<Folder> getWebMapsFromContentServer() throws CatalogException {
        List<Folder> folders = new ArrayList<Folder>();
        try {

            String url = portalUrl.toString();
            // Ensures exactly one slash before "content/allItems", so both ".../x" and ".../x/"
            // give ".../x/content/allItems".
            if (!url.endsWith("/")) {
                url = url + "/";
            }
            String reqURL = url + "content/allItems";

            HashMap<String, String> params =  new HashMap<String, String>();
            params.put("type", "Web Map");
            // Authenticates with the handler from signInToMCS, not with a portal token.
            JsonParser jp = JsonRequestHandler.requestJsonWithCredentials(reqURL, params, credentials);

            while (jp.nextToken() != JsonToken.END_OBJECT) {

                String key = jp.getCurrentName();
                jp.nextToken();
                // Only "itemFolders" holding an array is read; other top-level fields are passed
                // over.
                if(key.equals("itemFolders") && jp.getCurrentToken() == JsonToken.START_ARRAY){
                    while (jp.nextToken() != JsonToken.END_ARRAY) {

                        // Array entries that are not objects are skipped.
                        if(jp.getCurrentToken() == JsonToken.START_OBJECT) {
                            // Every folder in this response is created as a root folder, so its
                            // getItems returns the parsed items without a further request.
                            Folder folder = new Folder(this, true);

                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                String folderKey = jp.getCurrentName();
                                jp.nextToken();
                                if(folderKey.equals("currentFolder")){
                                    if(jp.getCurrentToken() == JsonToken.START_OBJECT){
                                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                                            String fKey = jp.getCurrentName();
                                            jp.nextToken();
                                            if(fKey.equals("username")){
                                                folder.setUsername(jp.getText());
                                            }
                                            else if(fKey.equals("title")){
                                                folder.setFolderName(jp.getText());
                                            }
                                            else if(fKey.equals("id")){
                                                folder.setId(jp.getText());
                                            }
                                        }
                                    }
                                }
                                else if(folderKey.equals("items") && jp.getCurrentToken() == JsonToken.START_ARRAY){
                                    List<Item> items = new ArrayList<Item>();
                                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                                        Item item = new Item();
                                        item.fromJson(jp, null, this);
                                        items.add(item);
                                    }
                                    folder.setItems(items);
                                }
                            }
                            folders.add(folder);
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new CatalogException("Unable to fetch WebMaps from the content server ", e);
        }

        return folders;
    }


    /**
     * Search for {@link Item} objects in the {@link Catalog} that match the given query and type.
     * <p>If the Catalog is <em>signed in</em>, the user's token is sent with the search.</p>
     * @param query the query string used to filter the search results.
     * If blank or <code>null</code>, no query text is added
     * @param type the type of item to search for. Use <code>null</code> to include all item types
     * @param sortField the field whose contents will be used to sort the results. Use <code>null</code> for default sort
     * @param order the order in which to sort the results
     * A null value will use default sort order
     * @return the {@link ResultCursor} list of <code>Item</code>
     */
    public ResultCursor<Item> searchItems(String query, Item.ItemType type, Item.SortField sortField, SortOrder order) throws CatalogException {
        try {
            String reqURL = portalUrl + "/sharing/search";
            HashMap<String, String> params =  new HashMap<String, String>();

            // Query parts are joined with " AND ". For query "roads" and WEB_MAP the text is:
            // roads AND type:"Web Map" NOT "Web Mapping Application".
            String searchQuery = "";

            if(query != null && !query.equals("")){
                searchQuery += query;
            }

            if(type != null){
                searchQuery = searchQuery.equals("") ?  searchQuery : searchQuery.concat(" AND ");
                if (type == Item.ItemType.WEB_MAP) {
                    searchQuery += "type:\"Web Map\" NOT \"Web Mapping Application\"";
                } else if (type == Item.ItemType.FEATURE_COLLECTION) {
                    searchQuery += "type:\"Feature Collection\"";
                }
            }
            // "q" is always sent. It is an empty string when neither a query nor a type is given.
            params.put("q", searchQuery);

            if (sortField != null) {
                params.put("sortField", sortField.toString());
            }
            if (order != null) {
                params.put("sortOrder", order.toString());
            }

            // Without a token the search runs as an anonymous user.
            if (getUserToken() != null) {
                params.put("token", getUserToken());
            }

            JsonParser jp = JsonRequestHandler.requestJson(reqURL, params);
            return new ResultCursor<Item>(this, reqURL, params, jp, Item.class, null);
        }  catch (Exception e) {
            e.printStackTrace();
            throw new CatalogException("Search for items failed", e);
        }
    }

    /**
     * Search for {@link Group} in the {@link Catalog}.
     *
     * @param query the string to search for
     * @param sortField the field whose contents will be used to sort the results. Use <code>null</code>
     * to use default sort field.
     * @param sortOrder the order in which to sort the results. Use <code>null</code> to use default sort order.
     * @return the {@link ResultCursor} list of <code>Group</code>
     */
    public ResultCursor<Group> searchGroups(String query, Group.SortField sortField, SortOrder sortOrder) throws CatalogException {
        try {
            String reqURL = portalUrl + "/sharing/community/groups";
            HashMap<String, String> params =  new HashMap<String, String>();

            // A blank or null query leaves "q" out entirely, unlike searchItems.
            if(query != null && !query.equals("")){
                params.put("q", query);
            }
            if (sortField != null) {
                params.put("sortField", sortField.toString());
            }
            if (sortOrder != null) {
                params.put("sortOrder", sortOrder.toString());
            }

            if (getUserToken() != null) {
                params.put("token", getUserToken());
            }

            JsonParser jp = JsonRequestHandler.requestJson(reqURL,params);
            return new ResultCursor<Group>(this, reqURL, params, jp, Group.class, null );
        } catch (Exception e) {
            throw new CatalogException("Search for groups failed", e);
        }

    }

    /**
     * Search for {@link User} in the {@link Catalog}.
     *
     * @param query the string to search for
     * @param sortField the field whose contents will be used to sort the results. Use <code>null</code>
     * to use default sort field
     * @param sortOrder the order in which to sort the results.  Use <code>null</code> to use default sort order
     * @return the {@link ResultCursor} list of <code>user</code>
     */
    public ResultCursor<User> searchUsers(String query, User.SortField sortField, SortOrder sortOrder) throws CatalogException {

        try {
            String reqURL = portalUrl + "/sharing/community/users";
            HashMap<String, String> params =  new HashMap<String, String>();

            if(query != null && !query.equals("")){
                params.put("q", query);
            }
            if (sortField != null) {
                params.put("sortField", sortField.toString());
            }
            if (sortOrder != null) {
                params.put("sortOrder", sortOrder.toString());
            }

            if (getUserToken() != null) {
                params.put("token", getUserToken());
            }

            JsonParser jp = JsonRequestHandler.requestJson(reqURL, params);
            return  new ResultCursor<User>(this, reqURL, params, jp, User.class, null);
        } catch (Exception e) {
            throw new CatalogException("Search for users failed", e);
        }
    }


    /**
     * Returns the cached token while it is valid. Once tokenExpiration has passed, it signs in
     * again with the stored credentials, so this call may go to the network and throw
     * CatalogException. Returns null before sign-in and after signOut.
     */
    protected String getUserToken() throws CatalogException {
        if (userToken != null) {
            Date now = new Date();

            if (now.before(tokenExpiration)) {
            // the token is still valid
                return userToken;
            } else {
                // generate new token when tokens expired
                signIn(this.username, this.password);
                return userToken;
            }
        }
        return null;

    }

    protected URL getUrl() {
        return portalUrl;
    }

    /**
     * Gets an item parsed from arcgis content json.
     *
     * @param address The web address of the server hosting the item.
     * @param id The id of item to fetch.
     * @param user The username of the arcgis MCS or local portal.
     * @param password The password for the user name.
     * @param callback The returned item.
     *
     */
    public static void getItem(final String address,  final String id, final String user, final String password, final CallbackListener<Item> callback) {

        // run() is called directly, so the work happens on the caller's thread and the callback
        // fires before getItem returns.
        new Runnable() {
            public void run() {
                // Thread interruptions and execution failures end the call without invoking either
                // callback method.
                try{
                    TokenRequest creds = createHandler(address, user, password);
                    JsonParser jp = JsonRequestHandler.requestJsonWithCredentials(address + "/content/items/" + id, null, creds);
                    Item result = new Item();
                    result.fromJson(jp, null, null);
                    // The address is stored on the item so that getWebMap(Item, ...) can reach the
                    // same server.
                    result.setMCSAddress(address);
                    callback.onCallback(result);
                } catch (InterruptedException e) {
                    // thread interruptions and execution failures are not reported
                } catch (InterruptedIOException e) {
                    callback.onError(e);
                } catch (ExecutionException e) {

                } catch (Throwable e) {
                    callback.onError(e);
                }
            }
        }.run();

    }

    /**
     * Gets the web map from item.
     *
     * @param address The web address of the server hosting the item.
     * @param id The item id to use to fetch the web map.
     * @param user The username of the arcgis MCS or local portal.
     * @param password The password for the user name.
     * @param callback The returned web map.
     *
     */
    public static void getWebMap(final String address, final String id, final String user, final String password, final CallbackListener<WebMap> callback) {

        new Runnable() {
            public void run() {

                try{
                    // Failures from both stages go to the same callback. A fetched item is passed
                    // straight to the Item overload.
                    getItem(address, id, user, password, new CallbackListener<Item>() {
                        @Override
                        public void onCallback(Item item) {
                            Catalog.getWebMap(item, user, password, callback);
                        }

                        @Override
                        public void onError(Throwable e) {
                            callback.onError(e);
                        }
                    });
                } catch (Throwable e) {
                    callback.onError(e);
                }
            }
        }.run();
    }


    /**
     * Gets the web map from item.
     *
     * @param item The item to use to fetch the web map.
     * @param user The username of the arcgis MCS or local portal..
     * @param password The password for the user name..
     * @param callback The returned web map.
     *
     */
    public static void getWebMap(final Item item, final String user, final String password, final CallbackListener<WebMap> callback) {
        // A null item is reported through onError on the caller's thread rather than thrown.
        if(item == null){
            callback.onError(new Exception("Item cannot be null."));
            return;
        }

        new Runnable() {
            public void run() {
                try{
                    // Uses the server address that getItem stored on the item.
                    TokenRequest creds = createHandler(item.getMCSAddress(), user, password);
                    JsonParser jp = JsonRequestHandler.requestJsonWithCredentials(item.getMCSAddress() + "/content/items/" + item.getId() + "/data", null, creds);
                    // The item's extent and spatial reference are passed on to the web map.
                    WebMap webmap = WebMap.newInstance(jp, item.getExtent(),item.getSpRef());
                    callback.onCallback(webmap);
                } catch (InterruptedException e) {
                    // thread interruptions and execution failures are not reported
                } catch (InterruptedIOException e) {
                    callback.onError(e);
                } catch (ExecutionException e) {

                } catch (Throwable e) {
                    callback.onError(e);
                }
            }
        }.run();
    }

    /**
     * Builds a token handler for the server's REST root. A null address gives a null handler.
     */
    static TokenRequest createHandler(final String webAddress, final String username, final String password) throws EsriSecurityException {
        if(webAddress == null){
            return null;
        }

        // The address is lowercased, a trailing slash is removed, the last path segment is dropped
        // and "/rest/" is added. For example, "a/b/c/" becomes "a/b/rest/".
        String baseAddr = webAddress.toLowerCase();
        if(baseAddr.endsWith("/")){
            baseAddr = baseAddr.substring(0, baseAddr.length() - 1);
        }
        if(baseAddr.contains("/")){
            baseAddr = baseAddr.substring(0, baseAddr.lastIndexOf("/"));
        }
        baseAddr += "/rest/";

        UserCredentials creds = new UserCredentials();
        // The account is set only when both the user name and the password are non-blank.
        // Otherwise the handler carries no account.
        if(username != null && username.trim().length() != 0 && password != null && password.trim().length() != 0){
            creds.setUserAccount(username, password);
        }
        // HTTP authentication is set in both cases.
        creds.setAuthenticationType(UserCredentials.AuthenticationType.HTTP);

        return TokenRequest.create(baseAddr, creds);

    }

    /**
     * Null until signInToMCS succeeds, and null again after signOut.
     */
    TokenRequest getCredentials() {
        return credentials;
    }
}
