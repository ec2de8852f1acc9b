package com.esri.core.portal;

import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.service.DownloadTask;
import com.esri.core.internal.tasks.service.PortalTaskInput;
import com.esri.core.internal.tasks.service.PortalUserContentTask;
import com.esri.core.internal.tasks.service.PortalUserTask;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.internal.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents an user in a portal.
 */
public class PortalUser {
    
    /**
     * Used for the sharing URL and credentials in requests, and its URL, not the object itself,
     * takes part in equals and hashCode.
     */
    final Portal portal;
    
    String username;
    String fullName;
    String thumbnailFileName;
    String email;
    List<String> tags;
    
    long created;
    long modified;
    
    List<PortalGroup> groups;
    
    PortalAccess access;
    
    String organizationId;
    
    /**
     * Stays null when the JSON gives no role or a blank one.
     */
    PortalUserRole role = null;
    
    PortalUser(Portal portal) {
        this.portal = portal;
    }
    
    /**
     * Creates a new instance of a {@link com.esri.core.portal.PortalUser}.
     * 
     * @param portal - the {@link com.esri.core.portal.Portal} that this user is retrieved from.
     * @param username - the username of the user. 
     * @param listener - a listener that listens for responses from the server.
     * 
     * 
     * @see {@link com.esri.core.portal.PortalUser#newInstance(Portal, String)} for the synchronous equivalent to this method.
     * @deprecated
     */
    @Deprecated
    public static void newInstance(final Portal portal, String username, final PortalListener<PortalUser> listener) {
        
        // A null portal goes to the listener's error path instead of throwing. The synchronous
        // newInstance has no such check.
        if (portal == null) {
            listener.onError(new PortalException("This portal has not yet connected successfully. Please wait for the PortalListener callback before using this method."));
            return;
        }

        // The listener is called only when the status is 1, so other statuses give no callback at
        // all.
        PortalUserTask portalUserTask = new PortalUserTask(new PortalTaskInput(portal), portal.findSharingUrl(), username, portal.credentials, new TaskListener<PortalUser>() {
            @Override
            public void onError(Throwable throwable) {
                listener.onError(throwable);
            }

            @Override
            public void onCompletion(short status, PortalUser user) {
                if(status == TaskListener.ON_OK) {
                    listener.onCallback(user);
                }
            }
        });

        TaskExecutors.responseExecutor.submit(portalUserTask);
    }

    /**
     * Called to retrieve a new instance of the {@link com.esri.core.portal.PortalUser} class.
     *
     * @param portal - The {@link com.esri.core.portal.Portal} that this user is retrieved from.
     * @param username - The username of the user.
     *
     * @return the {@link com.esri.core.portal.PortalUser} instance or null
     */
    public static PortalUser newInstance(final Portal portal, String username) throws Exception {
        // Throws NullPointerException if portal is null.
        PortalUserTask portalUserTask = new PortalUserTask(new PortalTaskInput(portal), portal.findSharingUrl(), username, portal.credentials, null);
        return portalUserTask.execute();
    }

    /**
     * Retrieves the content of this user.
     * 
     * @param listener - a listener that listens for the response from the server.
     * @deprecated Use the {@link #fetchContent} method instead.
     */
    @Deprecated
    public void fetchContent(PortalListener<PortalUserContent> listener) {
        fetchContentInFolder(null, listener);
    }
    
    /**
     * Retrieves the content of this user in a specific folder. 
     * To fetch content from the root folder, pass a null or an empty folderId.
     * 
     * @param folderId - the folderId to look in.
     * @param listener - a listener that listens for the response from the server.
     * 
     * @see {@link com.esri.core.portal.PortalUser#fetchContentInFolder(String)} for the synchronous equivalent to this method.
     * @deprecated Use the {@link PortalUser#fetchContentInFolder} method instead.
     */
    @Deprecated
    public void fetchContentInFolder(String folderId, final PortalListener<PortalUserContent> listener) {
        // With no username, the listener receives null rather than an error.
        if (username == null || "".equals(username)) {
            listener.onCallback(null);
        } else {
            PortalTaskInput input = new PortalTaskInput(portal);

            PortalUserContentTask portalUserContentTask = new PortalUserContentTask(input, portal
                    .findSharingUrl(), username, folderId, portal.credentials, new TaskListener<PortalUserContent>() {
                @Override
                public void onError(Throwable throwable) {
                    listener.onError(throwable);
                }

                @Override
                public void onCompletion(short status, PortalUserContent content) {
                    if(status == TaskListener.ON_OK) {
                        listener.onCallback(content);
                    }
                }
            });
            TaskExecutors.responseExecutor.submit(portalUserContentTask);
        }
    }

    /**
     * Retrieves the content of this user.
     *
     * @return a {@link com.esri.core.portal.PortalUserContent} instance or null.
     * @throws Exception - if the request fails.
     */
    public PortalUserContent fetchContent() throws Exception {
        return fetchContentInFolder(null);
    }

    /**
     * Retrieves the content of this user in a specific folder. 
     * To fetch content from the root folder, pass a null or an empty folderId.
     *
     * @param folderId - a folder id for the folder to search
     *
     * @return a {@link PortalUserContent} instance or null.
     * @throws Exception - if the request fails.
     */
    public PortalUserContent fetchContentInFolder(String folderId) throws Exception {
        if (username == null || "".equals(username)) {
            return null;
        } else {
            PortalTaskInput input = new PortalTaskInput(portal);

            PortalUserContentTask portalUserContentTask = new PortalUserContentTask(input, portal
                    .findSharingUrl(), username, folderId, portal.credentials);
            return portalUserContentTask.execute();
        }
    }
    
    /**
     * Fetches the thumbnail of this user.
     * 
     * @param listener - a listener that listens for the response from the server.
     * 
     * @see #fetchThumbnail()
     *
     * @deprecated Use the {@link #fetchThumbnail} method instead
     * 
     */
    @Deprecated
    public void fetchThumbnail(final PortalListener<byte[]> listener) {     
        // A blank name or the literal text "null" counts as no thumbnail, and the listener gets
        // null without any request.
        if (this.thumbnailFileName == null || this.thumbnailFileName.trim().length()==0 || "null".equalsIgnoreCase(this.thumbnailFileName)) {
            listener.onCallback(null);
            return;
        }
        
        DownloadTask portalThumbnailTask = new DownloadTask(buildThumbnailUrl(), portal.credentials, new TaskListener<byte[]>() {

            @Override
            public void onError(Throwable throwable) {
                listener.onError(throwable);
            }

            @Override
            public void onCompletion(short status, byte[] bytes) {
                if(status == TaskListener.ON_OK) {
                    listener.onCallback(bytes);
                }
            }            
        });
        
        // If the executor refuses the task, the listener gets the error.
        try{TaskExecutors.singleExecutor.submit(portalThumbnailTask);} catch (RejectedExecutionException e){listener.onError(e);}
    }
    
    /**
     * Builds <sharingUrl>/community/users/<username>/info/<thumbnailFileName> with no encoding of
     * either segment.
     */
    private final String buildThumbnailUrl(){
        return new StringBuilder()
        .append(portal.findSharingUrl())
        .append("/community/users/")
        .append(username)
        .append("/info/")
        .append(thumbnailFileName).toString();
    }

    /**
     * Fetches the thumbnail of this user. Performs the fetch synchronously on the calling thread.
     *
     * @return a byte array containing the thumbnail image bits, or null.
     */
    public byte[] fetchThumbnail() throws Exception {
        if (this.thumbnailFileName == null || this.thumbnailFileName.trim().length()==0 || "null".equalsIgnoreCase(this.thumbnailFileName)) {
            return null;
        } else {
            DownloadTask portalThumbnailTask = new DownloadTask(buildThumbnailUrl(), portal.credentials);
            return portalThumbnailTask.execute();
        }
    }

    /**
     * @hide
     */
    public static PortalUser fromJson(JsonParser parser, Portal portal) throws Exception {
        if (!JsonUtils.isStartObject(parser))
            return null;
        
        PortalUser user = new PortalUser(portal);

        // Allows raw control characters inside JSON strings so text fields that contain them still
        // parse.
        parser.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);

        // The loop expects the parser to be on the opening brace and reads name and value pairs
        // until the matching close. Fields it does not know are skipped whole with skipChildren.
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldname = parser.getCurrentName();
            parser.nextToken();

            if (fieldname.equals("created"))
                user.created = parser.getLongValue();
            else if (fieldname.equals("email"))
                user.email = parser.getText();
            else if (fieldname.equals("fullName"))
                user.fullName = parser.getText();
            else if (fieldname.equals("groups")) {
                user.groups = new ArrayList<PortalGroup>();
                // Each array element is handed to PortalGroup.fromJson while the parser is on that
                // element's start token.
                while (parser.nextToken() != JsonToken.END_ARRAY) {
                    PortalGroup group = PortalGroup.fromJson(parser, portal);
                    user.groups.add(group);
                }
            } else if (fieldname.equals("modified"))
                user.modified = parser.getLongValue();
            else if (fieldname.equals("tags")) {
                user.tags = new ArrayList<String>();
                while (parser.nextToken() != JsonToken.END_ARRAY) {
                    String tag = parser.getText();
                    user.tags.add(tag);
                }
            } else if (fieldname.equals("thumbnail"))
                user.thumbnailFileName = parser.getText();
            else if (fieldname.equals("username"))
                user.username = parser.getText();
            else if (fieldname.equals("access"))
                user.access = PortalAccess.fromString(parser.getText(), portal.isPreVersion162());
            else if (fieldname.equals("role")) {
                String roleName = parser.getText();
                if(!Utils.isBlank(roleName)) {
                    // The role text is upper-cased with the English locale to match the enum
                    // names, e.g. "org_admin" gives ORG_ADMIN. An unknown name makes valueOf throw
                    // IllegalArgumentException.
                    user.role = PortalUserRole.valueOf(roleName.toUpperCase(Locale.ENGLISH));
                }
            } else if(fieldname.equals("orgId")) {
                user.organizationId = parser.getText();
            } else if(fieldname.equals("accountid")){
                user.organizationId = parser.getText();
            } else {
                parser.skipChildren();
            }
        }

        return user;
    }
    
    public Portal getPortal() {
        return portal;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    public String getThumbnailFileName() {
        return thumbnailFileName;
    }

    public String getEmail() {
        return email;
    }

    public List<String> getTags() {
        return tags;
    }

    public long getCreated() {
        return created;
    }

    public long getModified() {
        return modified;
    }

    public List<PortalGroup> getGroups() {
        return groups;
    }
    
    public PortalAccess getAccess() {
        return access;
    }
    
    public PortalUserRole getRole(){
        return role;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    /**
     * Gets the hash code for this object
     * @return the hash code for this object
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.access == null) ? 0 : access.hashCode());
        // Folds the 64-bit timestamps into an int the same way Long.hashCode does.
        result = prime * result + (int) (created ^ (created >>> 32));
        result = prime * result + ((email == null) ? 0 : email.hashCode());
        result = prime * result + ((fullName == null) ? 0 : fullName.hashCode());
        result = prime * result + ((this.groups == null) ? 0 : this.groups.hashCode());
        result = prime * result + (int) (modified ^ (modified >>> 32));
        result = prime * result + ((organizationId == null) ? 0 : organizationId.hashCode());
        // The portal is hashed by its URL to match equals, and getUrl() must not return null.
        result = prime * result + ((this.portal == null) ? 0 : this.portal.getUrl().hashCode());
        result = prime * result + ((this.role == null) ? 0 : this.role.hashCode());
        result = prime * result + ((tags == null) ? 0 : tags.hashCode());
        result = prime * result + ((thumbnailFileName == null) ? 0 : thumbnailFileName.hashCode());
        result = prime * result + ((username == null) ? 0 : username.hashCode());
        return result;
    }

    /**
     * Determine if the object that is passed in have the same properties as this object
     * @param obj - the other object to compare
     * @return true if objects are the same, false otherwise
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Uses an exact class match, unlike the instanceof checks in the other portal types, so
        // subclasses never equal a PortalUser.
        if (getClass() != obj.getClass())
            return false;
        PortalUser other = (PortalUser) obj;
        if (access != other.access)
            return false;
        if (created != other.created)
            return false;
        if (email == null) {
            if (other.email != null)
                return false;
        } else if (!email.equals(other.email))
            return false;
        if (fullName == null) {
            if (other.fullName != null)
                return false;
        } else if (!fullName.equals(other.fullName))
            return false;
        if (groups == null) {
            if (other.groups != null)
                return false;
        } else if (!groups.equals(other.groups))
            return false;
        if (modified != other.modified)
            return false;
        if (organizationId == null) {
            if (other.organizationId != null)
                return false;
        } else if (!organizationId.equals(other.organizationId))
            return false;
        if (portal == null) {
            if (other.portal != null)
                return false;
        } else if (!portal.getUrl().equals(other.portal.getUrl()))
            return false;
        if (role != other.role)
            return false;
        if (tags == null) {
            if (other.tags != null)
                return false;
        } else if (!tags.equals(other.tags))
            return false;
        if (thumbnailFileName == null) {
            if (other.thumbnailFileName != null)
                return false;
        } else if (!thumbnailFileName.equals(other.thumbnailFileName))
            return false;
        if (username == null) {
            if (other.username != null)
                return false;
        } else if (!username.equals(other.username))
            return false;
        return true;
    }

    /**
     * Gets the object as a string
     * @return the object as a string
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("PortalUser [");
        if (portal != null)
            sb.append("portal=").append(portal.getUrl()).append(", ");
        if (username != null)
            sb.append("username=").append(username).append(", ");
        if (fullName != null)
            sb.append("fullName=").append(fullName).append(", ");
        if (thumbnailFileName != null)
            sb.append("thumbnailFileName=").append(thumbnailFileName).append(", ");
        if (email != null)
            sb.append("email=").append(email).append(", ");
        if (tags != null)
            sb.append("tags=").append(tags).append(", ");
        sb.append("created=").append(created).append(", ");
        sb.append("modified=").append(modified).append(", ");
        if (groups != null)
            sb.append("groups=").append(groups).append(", ");
        if (access != null)
            sb.append("access=").append(access).append(", ");
        if (organizationId != null)
            sb.append("organizationId=").append(organizationId).append(", ");
        // role is the last field and gets no trailing separator, while earlier fields always end
        // with ", ".
        if (role != null)
            sb.append("role=").append(role);
        sb.append("]");
        return sb.toString();
    }
    
}
