package com.esri.core.internal.catalog;

import com.esri.core.internal.io.handler.JsonRequestHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/** An object representing a folder containing Items. User's can have multiple folders.
 * Folders represented by this class can be the root folder or a sub folder.
 *
 * @see Item
 */
public class Folder {

    private String folderName;
    private String id;
    private String username;
    private List<Item> items;
    private Date createdDate;
    /**
     * Fixed in the constructor. It decides whether getItems returns the parsed items or asks the
     * server.
     */
    private boolean rootFolder;
    private Catalog catalog;

    /**
     * Instantiates a new folder for the signed in user
     * <p>There is one root folder which maps to the user's root content. Additionally,
     * there can be multiple sub-folders belonging to the signed in user's portal</p>
     **/
    Folder (Catalog catalog, boolean rootFolder) {
        this.catalog = catalog;
        this.rootFolder = rootFolder;
        // Starts as an empty list, so getItems never returns null before items are loaded.
        this.items = new ArrayList<Item>();
    };

    /** return the folder's name. Returns "root" if the folder is user's root content folder
     **/
    public String getFolderName(){
        return this.folderName;
    }

    /**returns <code>true</code> if the folder is user's root content store folder; <code>false</code> otherwise**/
    public boolean isRootFolder(){
        return this.rootFolder;
    }

    /** returns the created date of the folder. If the folder is the root folder, a RuntimeException is thrown*/
    public Date getCreatedDate() {
        // Root folders never have a created date; only sub-folder entries read "created".
        if (this.rootFolder == true) {
            throw new RuntimeException("Created date is only available for sub folders");
        }
        return this.createdDate;
    }

    protected void setUsername(String userId) {
        this.username = userId;
    }

    protected void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    protected void setItems(List<Item> items) {
        this.items = items;
    }

    protected void setId(String id) {
        this.id = id;
    }

    /**
     * Returns a list of item's stored in the folder.
     * <p> This method sends a HTTP request to the portal, if called for a sub folder (i.e. one other than the root folder)
     * whose items are not yet loaded</p>
     * <p>For the root folder (i.e. the Folder object obtained from calling {@link Catalog#getMyContents()}, this method
     * returns the items provided by the json response of the {@link Catalog#getMyContents()} request</p>
     *
     * @throws CatalogException if there is a problem accessing the portal.
     */
    public List<Item> getItems() throws CatalogException {

        // Root folders return what the listing response contained, and no request is made.
        if (rootFolder == true) {
            return this.items;
        }

        // A sub-folder's items are cached once the list is non-empty. An empty folder is requested
        // again on every call.
        if (this.items != null && this.items.size() > 0) {
            return this.items;
        }
        // Stays null when the catalog is not signed in, so the request is sent without a token.
        HashMap<String, String> params = null;
        if (catalog.getUserToken() != null) {
            params =  new HashMap<String, String>();
            params.put("token", catalog.getUserToken());
        }
        try {
            // Relies on the username and id set while parsing the folder list. The handler from
            // signInToMCS is passed as well.
            JsonParser jp = JsonRequestHandler.requestJsonWithCredentials(catalog.getUrl() +  "/sharing/content/users/" + username + "/" + id, params, catalog.getCredentials());
            while (jp.nextToken() !=  JsonToken.END_OBJECT) {
                String key = jp.getCurrentName();
                jp.nextToken();
                if (key.equals("username")) {
                    jp.getText();
                } else if (key.equals("currentFolder")) {
                    // The nested folder object is skipped so that the loop stays on top-level
                    // fields.
                    jp.skipChildren();
                } else if (key.equals("items")) {
                    // must be an array
                    if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
                        throw new RuntimeException("Invalid Json response..");
                    }
                    this.items = new ArrayList<Item>();
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        Item item = new Item(catalog.getUrl());
                        item.fromJson(jp, null, catalog);
                        this.items.add(item);
                    }
                }
            }
        } catch (Exception e) {
            throw new CatalogException("Unable to get the Items stored in this folder", e);
        }
        return this.items;
    }

    protected void setCreatedDate(Date date) {
        this.createdDate = date;
    }
}
