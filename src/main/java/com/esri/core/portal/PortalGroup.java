package com.esri.core.portal;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.service.StringListPair;
import com.esri.core.internal.tasks.service.PortalTaskInput;
import com.esri.core.internal.tasks.service.GroupUsersTask;
import com.esri.core.internal.tasks.service.DownloadTask;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 *
 * The portal group object representing a group hosted by an ArcGIS.com portal.
 * **/
public class PortalGroup {
    /**
     * The portal supplies the sharing URL and credentials for every request this group makes.
     */
    final Portal portal;

	String groupId;
	String title;
	String owner;
	String description;
	String snippet;
	List<String> tags;
	String thumbnailFileName;
	long created;
	long modified;
	boolean invitationOnly;
	PortalAccess access;
	List<String> users;
	List<String> admins;

    PortalGroup(Portal portal) {
        this.portal = portal;
    }

    /**
     * Fetches the base information about a group and updates the group's
     * user and admin lists.
     *
     * @return false if the group has no ID, true otherwise
     * @throws Exception
     *             if error occurred while connecting to the portal.
     */
    public boolean fetchAndUpdateMembership()
            throws Exception {
        // With no group id, no request is made and false is returned.
        if (groupId == null || "".equals(groupId))
            return false;

        PortalTaskInput input = new PortalTaskInput(portal);

        GroupUsersTask task = new GroupUsersTask(input, this.portal.findSharingUrl(),groupId, this.portal.credentials);

        StringListPair result = task.execute();
        // A null result leaves the previous admin and user lists unchanged, yet true is still
        // returned.
        if (result != null) {
            this.admins = result.getFirst();
            this.users = result.getSecond();
        }
        return true;
    }

    /**
     * Queries a group thumbnail. Performs an asynchronous query and calls
     * {@link PortalListener#onCallback(Object)} if successful.
     *
     * @param listener
     *            to callback
     */

    @Deprecated
    public void fetchThumbnail(final PortalListener<byte[]> listener) {
        // The literal string "null" counts as no thumbnail, the same as null or a blank name.
        if (thumbnailFileName == null
                || thumbnailFileName.trim().length() == 0 || "null".equalsIgnoreCase(thumbnailFileName)) {
            // In that case the listener is called with null synchronously, on the caller's thread.
            listener.onCallback(null);
            return;
        }

        DownloadTask thumbtask = new DownloadTask(getThumbnailUrl(), this.portal.credentials,
                new TaskListener<byte[]>() {

                    @Override
                    public void onError(Throwable error) {
                        listener.onError(error);
                    }

                    @Override
                    public void onCompletion(short state, byte[] data) {
                        // Only state 1 delivers data to the listener.
                        if (state == TaskListener.ON_OK) {
                            listener.onCallback(data);
                        }
                    }
                });

        // Runs on singleExecutor, unlike the portal searches, which use responseExecutor.
        TaskExecutors.singleExecutor.submit(thumbtask);

    }

    /**
     * Synchronously queries a group thumbnail. 
     * <p> If successful, returns a group thumbnail as a byte[]. 
     * Returns null if group has no thumbnail. </p>
     * @return a group thumbnail as a byte[]
     * 
     * @throws Exception
     *             if error occurred while connecting to the portal.
     */
    public byte[] fetchThumbnail() throws Exception{
        if (thumbnailFileName == null
                || thumbnailFileName.trim().length() == 0 || "null".equalsIgnoreCase(thumbnailFileName)) {
            return null;
        }

        DownloadTask thumbtask = new DownloadTask(getThumbnailUrl(), this.portal.credentials);

        return thumbtask.execute();
         
    }   

    private final String getThumbnailUrl(){
        return portal.findSharingUrl() + "/community/groups/" + groupId
                + "/info/" + thumbnailFileName;
    }

    /**
     * @exclude
     * **/
    public static PortalGroup fromJson(JsonParser jp, Portal portal)
            throws Exception {
        if (!JsonUtils.isStartObject(jp)) {
            return null;
        }

        PortalGroup group = new PortalGroup(portal);
        jp.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
        while (jp.nextToken() != JsonToken.END_OBJECT) {

            String fieldname = jp.getCurrentName();
			jp.nextToken();
			
            if (fieldname.equals("id")) {
				group.groupId = jp.getText();
            } else if (fieldname.equals("title")) {
				group.title = jp.getText();
            } else if (fieldname.equals("owner")) {
				group.owner = jp.getText();
            } else if (fieldname.equals("description")) {
				group.description = jp.getText();
            } else if (fieldname.equals("snippet")) {
				group.snippet = jp.getText();
            } else if (fieldname.equals("tags")) {
				// Reads tokens until END_ARRAY, so "tags" is expected to hold an array of strings.
				group.tags = new ArrayList<String>();
                while (jp.nextToken() != JsonToken.END_ARRAY) {
					group.tags.add(jp.getText());
				}
            } else if (fieldname.equals("thumbnail")) {
				group.thumbnailFileName = jp.getText();
            } else if (fieldname.equals("created")) {
				group.created = jp.getLongValue();
            } else if (fieldname.equals("modified")) {
				group.modified = jp.getLongValue();
            } else if (fieldname.equals("access")) {
				// portal must be non-null here. isPreVersion162 may make a network request in the
				// middle of parsing.
				group.access = PortalAccess.fromString(jp.getText(), portal.isPreVersion162());
            } else if (fieldname.equals("isInvitationOnly")) {
				group.invitationOnly = jp.getBooleanValue();
            } else {
                jp.skipChildren(); // skip over all unknown fields
            }
        }

        return group;
    }

    /**
     * Returns the Portal object that was used to create this group.
     * 
     * @return Portal the {@link Portal} object where this group resides
     */
    public Portal getPortal() {
        return portal;
    }

    /**
     * Returns the group ID.
     * 
     * @return String the ID string
     */
    public String getGroupId() {
        return groupId;
    }

    /**
     * Returns the title of the group.
     * 
     * @return String the title string
     */
    public String getTitle() {
        return title;
    }

    /**
     * Returns the username of the group's owner.
     * 
     * @return String the username of the group's owner
     */
    public String getOwner() {
        return owner;
    }

    /**
     * Returns any detailed description of the group entered when it was created
     * or edited.
     * 
     * @return String the description of the group
     */
    public String getDescription() {
        return description;
    }

    /**
     * Returns any snippet or short description entered when the group was
     * created or edited.
     * 
     * @return String any snippet or short description entered when the group
     *         was created or edited
     */
    public String getSnippet() {
        return snippet;
    }

    /**
     * Returns a list of tags used to describes the group.
     * 
     * @return List the list of tags
     */
    public List<String> getTags() {
        return tags;
    }

    /**
     * Returns thumbnailFileName
     * @return thumbnailFileName
     */

    public String getThumbnailFileName() {
        return thumbnailFileName;
    }

    /**
     * Returns the date and time the group was created.
     * 
     * @return long Returns the date and time the group was created
     */
    public long getCreated() {
        return created;
    }

    /**
     * Returns the date and time the group was modified.
     * 
     * @return long the date and time the group was modified.
     */
    public long getModified() {
        return modified;
    }

    /**
     * Returns true if the group does not allow users to request
     * membership and returns false if the group is open to membership requests.
     * 
     * @return boolean true or false
     */
    public boolean isInvitationOnly() {
        return invitationOnly;
    }

    /**
     * Returns the access level of the group that has been set by the owner of
     * the group to control who can view the group.
     * 
     * @return PortalAccess the {@link PortalAccess} for this group
     */
    public PortalAccess getAccess() {
        return access;
    }

    /**
     * Returns the list of users.
     * 
     * @return List the user list
     */
    public List<String> getUsers() {
        return users;
    }

    /**
     * Returns the list of admins.
     * 
     * @return List the admin list
     */
    public List<String> getAdmins() {
        return admins;
    }




    /**
     * users and admins are included, so the hash changes after fetchAndUpdateMembership. Keep this
     * in mind before storing groups in hashed collections.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((access == null) ? 0 : access.hashCode());
        result = prime * result
                + ((admins == null) ? 0 : admins.hashCode());
        result = prime * result + (int) (created ^ (created >>> 32));
        result = prime * result
                + ((description == null) ? 0 : description.hashCode());
        result = prime * result + ((groupId == null) ? 0 : groupId.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (invitationOnly ? 1231 : 1237);
        result = prime * result + (int) (modified ^ (modified >>> 32));
        result = prime * result + ((owner == null) ? 0 : owner.hashCode());
        // The portal is part of equality, so otherwise identical groups read through different
        // Portal instances are not equal, because Portal does not override equals.
        result = prime * result + ((portal == null) ? 0 : portal.hashCode());
        result = prime * result
                + ((snippet == null) ? 0 : snippet.hashCode());
        result = prime * result + ((tags == null) ? 0 : tags.hashCode());
        result = prime * result + ((thumbnailFileName == null) ? 0 : thumbnailFileName.hashCode());
        result = prime * result + ((title == null) ? 0 : title.hashCode());
        result = prime * result + ((users == null) ? 0 : users.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof PortalGroup))
            return false;
        PortalGroup other = (PortalGroup) obj;
        // Enum constants are singletons, so comparing by identity is exact.
        if (access != other.access)
            return false;
        if (admins == null) {
            if (other.admins != null)
                return false;
        }
        else if (!admins.equals(other.admins))
            return false;
        if (created != other.created)
            return false;
        if (description == null) {
            if (other.description != null)
                return false;
        }
        else if (!description.equals(other.description))
            return false;
        if (groupId == null) {
            if (other.groupId != null)
                return false;
        }
        else if (!groupId.equals(other.groupId))
            return false;
        if (invitationOnly != other.invitationOnly)
            return false;
        if (modified != other.modified)
            return false;
        if (owner == null) {
            if (other.owner != null)
                return false;
        }
        else if (!owner.equals(other.owner))
            return false;
        if (portal == null) {
            if (other.portal != null)
                return false;
        }
        else if (!portal.equals(other.portal))
            return false;
        if (snippet == null) {
            if (other.snippet != null)
                return false;
        }
        else if (!snippet.equals(other.snippet))
            return false;
        if (tags == null) {
            if (other.tags != null)
                return false;
        }
        else if (!tags.equals(other.tags))
            return false;
        if (thumbnailFileName == null) {
            if (other.thumbnailFileName != null)
                return false;
        }
        else if (!thumbnailFileName.equals(other.thumbnailFileName))
            return false;
        if (title == null) {
            if (other.title != null)
                return false;
        }
        else if (!title.equals(other.title))
            return false;
        if (users == null) {
            if (other.users != null)
                return false;
        }
        else if (!users.equals(other.users))
            return false;
        return true;
    }
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("PortalGroup [groupId=");
        builder.append(groupId);
        builder.append(", title=");
        builder.append(title);
        builder.append(", owner=");
        builder.append(owner);
        builder.append(", description=");
        builder.append(description);
        builder.append(", snippet=");
        builder.append(snippet);
        builder.append(", tags=");
        builder.append(tags);
        builder.append(", thumbnail=");
        builder.append(thumbnailFileName);
        builder.append(", created=");
        builder.append(created);
        builder.append(", modified=");
        builder.append(modified);
        builder.append(", access=");
        builder.append(access);
        builder.append(", isInvitationOnly=");
        builder.append(invitationOnly);
        builder.append(", users=");
        builder.append(users);
        builder.append(", admins=");
        builder.append(admins);
        builder.append("]");
        return builder.toString();
    }
}
