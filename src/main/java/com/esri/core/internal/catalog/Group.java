package com.esri.core.internal.catalog;

import com.esri.core.internal.io.handler.TokenAwareRequestHandler;
import com.esri.core.internal.io.handler.JsonRequestHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/** An object representing a group that has a list of users and items.
 *
 * @see Catalog#searchGroups(String, Group.SortField, SortOrder)
 */
public class Group implements PageableResultType {

    private String groupId;
    private String title;
    private boolean organization;
    private boolean publicGroup;
    private boolean invitationOnly;
    private String description;
    private String snippet;
    private List<String> tags;
    private String phone;
    private String featuredItemId;
    private String thumbnailName;
    /**
     * Loaded on the first getThumbnail call, using thumbnailName.
     */
    private byte[] thumbnail;
    private Date createdDate;
    private Date modifiedDate;
    private Catalog catalog;
    private String ownerName;
    /**
     * Filled lazily by getOwner, or by testAndSetOwner when a user with the owner's name is seen.
     */
    private User owner;
    private List<User> admins;
    private List<User> members;

    protected Group(){

    }

    /**
     * Enumeration of fields to sort groups by. Currently supports title, owner, and created.
     */
    public static enum SortField{
        /**Sort by title */
        TITLE{
            // The returned text is the value sent as the "sortField" request parameter.
            @Override
            public String toString() {
                return "title";
            }
        },
            /**Sort by owner */
        OWNER{
            @Override
            public String toString() {
                return "owner";
            }
        },
            /**Sort by created */
        CREATED{
            @Override
            public String toString() {
                return "created";
            }
        }
    }



    protected void testAndSetOwner(User user) {
        // Only a user whose name equals ownerName is kept. The user's name must not be null.
        if (user.getUserName().equals(ownerName)) {
            owner = user;
        }
    }

    /**
     * Gets the owner of the {@link Group}
     * @return the owner as a {@link User} object.
     */
    public User getOwner() {
        // A failed fetch leaves owner null, so the next call tries again.
        if (owner == null) {
            owner = fetchUser(ownerName);
        }
        return owner;
    }

    /**
     * Gets a list of admins for the {@link Group}
     * @return a list of user objects.
     */
    public List<User> getAdmins() {
        if (admins == null) {
            loadAdminsAndMembers();
        }
        return admins;
    }

    /**
     * Gets a list of members for the {@link Group}
     * @return a list of user objects.
     */
    public List<User> getMembers(){
        if (this.members == null) {
            loadAdminsAndMembers();
        }
        return this.members;
    }

    /**
     * Returns null instead of throwing when the request, token renewal or parse fails.
     */
    private User fetchUser(String userId) {
        User result = null;
        JsonParser jp;
        HashMap<String, String> params = null;
        try {
            if (catalog.getUserToken() != null) {
                params =  new HashMap<String, String>();
                params.put("token", catalog.getUserToken());
            }
            jp = JsonRequestHandler.requestJson(catalog.getUrl() + "/sharing/community/users/" + userId, params);
            result = new User();
            result.fromJson(jp, null, catalog);
        } catch (Exception e) {
            // a user that cannot be fetched is returned as null
            result = null;
        }
        return result;
    }

    /**
     * Reads the user names first and then fetches each user with its own request, so a group of N
     * names costs N + 1 requests. Users that cannot be fetched are left out.
     */
    private void loadAdminsAndMembers() {
        JsonParser jp;
        HashMap<String, String> params;
        try {
            params = null;
            if (catalog.getUserToken() != null) {
                params =  new HashMap<String, String>();
                params.put("token", catalog.getUserToken());
            }

            jp = JsonRequestHandler.requestJson(catalog.getUrl() + "/sharing/community/groups/" + groupId + "/users", params);

            List<String> admins = new ArrayList<String>();
            List<String> members = new ArrayList<String>();

            // "admins" and "users" are read as arrays of user names. "owner" also replaces
            // ownerName.
            while (jp.nextToken() !=  JsonToken.END_OBJECT) {
                String key = jp.getCurrentName();
                jp.nextToken();
                if (key.equals("owner")) {
                    ownerName = jp.getText();
                } else if (key.equals("admins")) {
                    //array
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        admins.add(jp.getText());
                    }

                } else if (key.equals("users")) {
                    //array
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        members.add(jp.getText());
                    }
                }

            }
            // Both lists are assigned only after the names parsed. On an earlier failure they stay
            // null and the getters try again on the next call.
            this.admins = new ArrayList<User>();
            this.members = new ArrayList<User>();
            for (String admin : admins) {
                User user = fetchUser(admin);
                if (user != null) {
                    this.admins.add(user);
                }
            }
            for (String member : members) {
                User user = fetchUser(member);
                if (user != null) {
                    this.members.add(user);
                }
            }
        } catch (Exception e) {
            // Errors are printed and not rethrown, so callers get null or partly filled lists.
            e.printStackTrace();
        }

    }
    /**
     * Gets the GroupID of the group
     * @return the GroupID, <code>String</code>.
     */
    public String getId() {
        return groupId;
    }

    /**
     * Gets the Title of the group
     * @return the Title, <code>String</code>.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Answer the question "Is it an organization
     * group?".
     *
     * @return returns {@code true} if the group is an organization
     * group.
     */
    public boolean isOrganization() {
        return organization;
    }


    /**
     * Answer the question " Is it a public group?".
     *
     * @return returns {@code true} if the group is public.
     */
    public boolean isPublic() {
        return publicGroup;
    }

    /**
     * Answer the question " Is it an invitation only group?".
     *
     * @return returns {@code true} if the group is invitation only.
     */
    public boolean isInvitationOnly() {
        return invitationOnly;
    }



    /**
     * Gets the description of the Group
     * @return a description, <code>String</code>.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Gets a snippet of the Group
     * @return a snippet, <code>String</code>.
     */
    public String getSnippet() {
        return snippet;
    }


    /**
     * Gets tags for the group
     * @return a {@code List<String>} of the tags.
     */
    public List<String> getTags(){
        return tags;
    }


    /**
     * Gets the phone number of the group
     * @return a phone number, <code>String</code>.
     */
    public String getPhone(){
        return phone;
    }


    /** Returns the id of the group's featured Item, if set
     */
    public String getFeaturedItemId() {
        return featuredItemId;
    }

    /**
     * Gets the thumbnail image of the Group
     * @return the thumbnail image, <code>byte[]</code>.
     */
    public byte[] getThumbnail() {
        //get thumbnail when called
        try {
            // Fetched once and cached. A failed request leaves the field null, so the next call
            // tries again.
            if (thumbnail == null) {
                // The image name comes from the "thumbnail" field read in fromJson.
                String reqURL = catalog.getUrl() + "/sharing/community/groups/" + groupId + "/info/" + thumbnailName;
                HashMap<String, String> params =  new HashMap<String, String>();

                if (catalog.getUserToken() != null) {
                    params =  new HashMap<String, String>();
                    params.put("token", catalog.getUserToken());
                }
                thumbnail = TokenAwareRequestHandler.getBytes(reqURL, params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return thumbnail;
    }

    /**
     * Gets the created date of the Group
     * @return the created date, <code>Date</code>.
     */
    public Date getCreatedDate() {
        return this.createdDate;
    }

    /**
     * Gets the Items of the Group
     * @param type the type of Item to search for
     * @return the Item list, <code>ResultCursor<Item></code>.
     */
    public ResultCursor<Item> getItems(Item.ItemType type) throws CatalogException {

        String reqURL = catalog.getUrl() + "/sharing/search";
        HashMap<String, String> params = new HashMap<String, String>();
        try {
            if (catalog.getUserToken() != null) {
                params.put("token", catalog.getUserToken());
            }

            // Example for id "g1" and WEB_MAP: group:g1 AND itemtype:"text" AND type:(+"web map"
            // -"feature collection" -"web mapping application" ... -"Symbol Set"). The parenthesis
            // opened by the type clause is closed by the shared exclusion list.
            String query = "group:" + groupId +  " AND itemtype:\"text\"";

            if (type != null) {
                if (type == Item.ItemType.WEB_MAP) {
                    query += " AND type:(+\"web map\" -\"feature collection\"";
                } else if (type ==  Item.ItemType.FEATURE_COLLECTION) {
                    query += " AND type:(+\"feature collection\" -\"web map\"";
                }
                query += " -\"web mapping application\" -\"mobile application\"" +
                         " -\"code attachment\" -\"featured items\" -\"feature collection template\"" +
                         " -\"Symbol Set\")";
            }

            params.put("q", query);

            JsonParser jp = JsonRequestHandler.requestJson(reqURL, params);

            // No Filter is passed; the type is applied only through the query text.
            return new ResultCursor<Item>(catalog, reqURL, params, jp, Item.class, null);

        } catch (Exception e) {
            throw new CatalogException("Error occurred in obtaining items stored in the Group", e);
        }
    }


    /**
     * Gets the last modified date of the Group
     * @return the modified date, <code>Date</code>.
     */
    public Date getModifiedDate() {
        return modifiedDate;
    }

    /** Sets all the field by parsing a json stream.
     * @param jp the parser positioned at the group's JSON object
     * @param filter not used by groups
     * @param catalog the catalog is needed to initiate more requests
     * @return <code>true</code> if the parser was positioned at an object; <code>false</code> otherwise.
     *  */
    @Override
    public boolean fromJson(JsonParser jp, Filter filter, Catalog catalog) {
        // Returns false without moving the parser when it is not at the start of an object.
        if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
            return false;
        }

        // Kept so that the lazy getters can issue further requests.
        this.catalog = catalog;

        try {
            while (jp.nextToken() !=  JsonToken.END_OBJECT) {

                String key = jp.getCurrentName();
                jp.nextToken();
                if (key.equals("id")) {
                    //the Id
                    groupId = jp.getText();
                } else if (key.equals("title")) {
                    title = jp.getText();
                } else if (key.equals("isOrganization")) {
                    organization = jp.getBooleanValue();
                } else if (key.equals("isPublic")) {
                     publicGroup = jp.getBooleanValue();
                } else if (key.equals("isInvitationOnly")) {
                    invitationOnly = jp.getBooleanValue();
                } else if (key.equals("owner")) {
                    //owner name of the group
                    ownerName = jp.getText();
                } else if (key.equals("description")) {
                   description = jp.getText();
                } else if (key.equals("snippet")) {
                    snippet = jp.getText();
                } else if (key.equals("tags")) {
                    tags = new ArrayList<String>();
                    // "tags" is read as an array of strings.
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        tags.add(jp.getText());
                    }
                } else if (key.equals("phone")) {
                    phone = jp.getText();
                }  else if (key.equals("featuredItemsId")) {
                    featuredItemId = jp.getText();
                } else if (key.equals("thumbnail")) {
                    //set thumbnail name, the image is fetched in the getThumbnail method
                    thumbnailName = jp.getText();
                } else if (key.equals("created")) {
                    // "created" and "modified" are milliseconds since the epoch.
                    createdDate = new Date(jp.getLongValue());
                } else if (key.equals("modified")) {
                    modifiedDate = new Date(jp.getLongValue());
                } else if (key.equals("userMembership")) {
                    // The whole nested value is skipped so that it does not disturb the field
                    // loop.
                    jp.skipChildren();
                }
            }
        } catch (Exception e) {
            // Parse errors are printed, and the method still returns true.
            e.printStackTrace();
        }

        return true;
    }

    @Override
    public <T extends PageableResultType> int compare(T t) {
        // Orders groups by created date, oldest first. Both groups need a created date, and t must
        // be a Group.
        if (createdDate.before(((Group)t).createdDate)) {
            return -1;
        }  else if (createdDate.after(((Group)t).createdDate)) {
            return  1;
        } else  {
            return 0;
        }
    }
}
