package com.esri.core.portal;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.portal.PortalItemDataTask;
import com.esri.core.internal.tasks.service.PortalItemTask;
import com.esri.core.internal.tasks.service.PortalItemCommentsTask;
import com.esri.core.internal.tasks.service.RelatedItemsTask;
import com.esri.core.internal.tasks.service.PortalTaskInput;
import com.esri.core.internal.tasks.service.DownloadTask;
import com.esri.core.internal.util.JsonUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents an item in the portal. The item may represent a given type of portal
 * content, such as a map, a map service, a list of featured items, etc.
 * 
 * <p>
 * PortalItem supports operations that allow the fetching of item data,
 * comments, the thumbnail and related items.
 * 
 */
public class PortalItem {
	
	// The portal provider of this item.
	Portal portal;
	
	// Unique ID of this item.
	String itemId;
	// Portal username of the user who owns the portal item.
	String owner;
	// Portal item record creation date.
	long created;
	// Date item was last updated.
	long modified;
	// File name of the item.
	String name;
	// Title of the item.
	String title;
	// The {@link PortalItemType item type}.
	PortalItemType type;
	// Description of the item.
	String description;
	// Keywords that describe the resource.
	List<String> tags;
	// User provided summary of the item. 
	String snippet; 
	
	// Thumbnail file name. The path to this thumbnail is
	// [id]/info/[thumbnail]
	String thumbnailFileName;
	// The portal item extent.
	Envelope extent;
	// The {@link SpatialReference spatial reference}.
	SpatialReference spatialReference; 
	// Access and usage constraints.
	String credits; 
	// License info for an item.
	String licenseInfo;
	// Number of comments on the item.
	int numComments; 
	// Number of ratings on the item.
	int numRatings; 
	// Average rating of the item.
	float avgRating;
	// Total number of views on the item.
	int numViews;  
	// Access level of the item.
	PortalAccess access;
	// The item url.
	String url;

	
	/**
	 * Package-private, so items are built only by fromJson or code in this package; every fetch
	 * method dereferences portal, so it must be non-null until clear() runs.
	 */
	PortalItem(Portal portal) {
		this.portal = portal;
	}

	/**
	 * Asynchronously fetch the portal item info (meta data) for the given
	 * item id.
	 * 
	 * @param portal The {@link Portal}.
	 * @param itemId The Id of the portal item to fetch.
	 * @param portalListener A listener that is called back when the operation on the server has completed.
	 * 	<br>onCallback(PortalItem portalItem) Provides the fetched {@link PortalItem}.
	 * 	<br>onError() If an error occurred executing the request.
	 */
	@Deprecated
	public static void fetchItem(Portal portal, String itemId,
			final PortalListener<PortalItem> portalListener) {
		
		// The task input is built from the portal, and the sharing URL and credentials are read
		// from the portal again, so a portal that changes between calls changes every request.
		PortalTaskInput taskInput = new PortalTaskInput(portal);

		PortalItemTask task = new PortalItemTask(
				taskInput, 
				portal.findSharingUrl(), 
				itemId, 
				portal.credentials,
				new TaskListener<PortalItem>(){

					@Override
					public void onError(Throwable ex) {
						portalListener.onError(ex);
					}

					@Override
					public void onCompletion(short status,
							PortalItem portalItem) {
						
						// Only status 1 reaches onCallback; any other completion status invokes
						// neither callback, so the listener may never hear back.
						if (status == TaskListener.ON_OK) {
							portalListener.onCallback(portalItem);
						}
						
					}});
		
		// Submission returns at once; the listener runs later on an executor thread, not the
		// caller's thread.
		TaskExecutors.responseExecutor.submit(task);
	}

	/**
	 * Synchronously fetches the portal item info (meta data) for the given item id.
	 * 
	 * @param portal The {@link Portal}.
	 * @param itemId The Id of the portal item to fetch.
	 * 
	 * @return The {@link PortalItem} fetched from the server. 
	 * 
	 * @throws Exception If an error occurred during the execution of the requested operation.
	 */
	public static PortalItem fetchItem(Portal portal, String itemId) throws Exception {
		// Blocks the calling thread until the server answers; failures surface as the thrown
		// exception rather than a null result.
		PortalTaskInput taskInput = new PortalTaskInput(portal);
		return new PortalItemTask(
				taskInput, 
				portal.findSharingUrl(), 
				itemId, 
				portal.credentials)
		.execute();
	}
	
	/**
	 * Synchronously fetches the portal item's raw data and returns an {@link InputStream}.
	 * 
	 * @return The {@link InputStream} containing the portal item's raw data.
	 * @throws Exception If an error occurred during the execution of the requested operation.
	 */
	public InputStream fetchData() throws Exception {
		// The returned stream belongs to the caller, who should close it.
		PortalTaskInput taskInput = new PortalTaskInput(portal);
		return new PortalItemDataTask(
							taskInput, 
							portal.findSharingUrl(), 
							itemId, 
							portal.credentials).execute();
	}
	
	/**
	 * Asynchronously fetches the item comments.
	 * Not all items have comments.
	 */
	@Deprecated
	public void fetchComments(final PortalListener<List<PortalItemComment>> portalListener) {
		// With no item id there is nothing to ask for, so the listener gets null at once on the
		// calling thread and no request is made.
		if (itemId == null || "".equals(itemId)) {
			portalListener.onCallback(null);
			return;
		}
		PortalTaskInput taskInput = new PortalTaskInput(portal);
		
		PortalItemCommentsTask task = new PortalItemCommentsTask
				(taskInput,
				 portal.findSharingUrl(), 
				 itemId, 
				 portal.credentials, 
				 (new TaskListener<List<PortalItemComment>>(){

						@Override
						public void onError(Throwable ex) {
							portalListener.onError(ex);
						}

						@Override
						public void onCompletion(short status,
								List<PortalItemComment> entity) {
							if (status == TaskListener.ON_OK) {
								portalListener.onCallback(entity);
							}
							
						}}));
		
		TaskExecutors.responseExecutor.submit(task);
	}
	
	/**
	 * Synchronously fetches the item comments. Not all items have comments.
	 * 
	 * @return A {@link List} of {@link PortalItemComment} that represents all the comments that this {@link PortalItem} has.
	 * 
	 * @throws Exception If an error occurred during the execution of the requested operation.
	 */
	public List<PortalItemComment> fetchComments() throws Exception {
		// Null here means no item id, which is different from an empty list returned by the
		// server.
		if (itemId == null || "".equals(itemId)) {
			return null;
		}

		PortalTaskInput taskInput = new PortalTaskInput(portal);

		return new PortalItemCommentsTask
				(taskInput,
				 portal.findSharingUrl(), 
				 itemId, 
				 portal.credentials)
		.execute();
	}
	
	@Deprecated
	void fetchRelatedItems(PortalRelationshipType type, final PortalListener<List<PortalItem>> portalListener) {
		
		fetchRelatedItemsInDirection(type, null, portalListener);
	}
	
	
	/**
	 * Asynchronously fetches items related to this item indicated by the {@link PortalRelationshipType type} parameter.
	 * 
	 * @param type The {@link PortalRelationshipType type} of the related items to fetch.
	 * @param direction The direction of query, or {@code null} to leave it unset.
	 * @param listener A listener that is called back when the operation on the server has completed.
	 * 	<br>onCallback(List<PortalItem> portalItem) Provides the {@link List} of related items ({@link PortalItem}).
	 * 	<br>onError() If an error occurred executing the request.
	 */
	void fetchRelatedItemsInDirection(PortalRelationshipType type, PortalRelationshipDirection direction, final PortalListener<List<PortalItem>> listener) {
		// An empty or missing id ends the call with a null callback on the calling thread, before
		// the type check below runs.
		if (itemId == null || "".equals(itemId)) {
			listener.onCallback(null);
			return;
		}
		
		PortalTaskInput input = new PortalTaskInput(portal);
		// A null type parameter is rejected here and never reaches setRelationshipType.
		if (type == null) {
			listener.onError(new PortalException("Parameter cannot be null."));
			return;
		}
		input.setRelationshipType(type);
		// A null direction leaves the direction unset on the input so the request carries no
		// direction.
		if(direction != null){
			input.setRelationshipDirection(direction);
		}
		RelatedItemsTask task = new RelatedItemsTask(input, 
				portal.findSharingUrl(), 
				itemId, 
				portal.credentials, 
				new TaskListener<List<PortalItem>>(){

					@Override
					public void onError(Throwable ex) {
						listener.onError(ex);
					}

					@Override
					public void onCompletion(short status,
							List<PortalItem> entity) {
						// Unlike the other async fetches, the status is not checked here, so
						// onCallback fires for every completion status, possibly with a null list.
						listener.onCallback(entity);
					}});

		TaskExecutors.responseExecutor.submit(task);
	}
	
	
	List<PortalItem> getRelatedItems(PortalRelationshipType type, PortalRelationshipDirection direction) throws Exception{
		if (itemId == null || "".equals(itemId)) {
			return null;
		}
		if(type == null){
			throw new PortalException("parameter cannot be null.");
		}
		PortalTaskInput input = new PortalTaskInput(portal);
		input.setRelationshipType(type);
		if(direction != null){
			input.setRelationshipDirection(direction);
		}
		
		return new RelatedItemsTask(input, 
				portal.findSharingUrl(), 
				itemId, 
				portal.credentials).execute();
	}

	/**
	 * Asynchronously fetch the portal item thumbnail image.
	 * 
	 * @param portalListener A listener that is called back when the operation on the server has completed.
	 * 	<br>onCallback(byte[] thumbnail) Provides the byte data of the thumbnail ({@code byte[]}).
	 * 	<br>onError() If an error occurred executing the request.
	 */
	public void fetchThumbnail(final PortalListener<byte[]> portalListener) {
		// The server may send the literal text "null" for a missing thumbnail, so it is treated
		// like an absent or blank name; in that case the listener gets null at once.
		if (thumbnailFileName == null || 
				thumbnailFileName.trim().length() == 0 || 
				"null".equalsIgnoreCase(thumbnailFileName)) {
			
			portalListener.onCallback(null);
		} else {
			DownloadTask task = new DownloadTask(getThumbnailUrl(), 
				portal.credentials, 
				new TaskListener<byte[]>() {

					@Override
					public void onError(Throwable ex) {
						portalListener.onError(ex);
					}

					@Override
					public void onCompletion(short status, byte[] entity) {
						if (status == TaskListener.ON_OK) {
							portalListener.onCallback(entity);
						}
					}});

			// Thumbnails go to singleExecutor, while every other async fetch here uses
			// responseExecutor.
			TaskExecutors.singleExecutor.submit(task);
		}
	}
	
	
	public byte[] fetchThumbnail() throws Exception {
		if (thumbnailFileName == null ||
				thumbnailFileName.trim().length() == 0 || 
				"null".equalsIgnoreCase(thumbnailFileName)) {
			
			return null;
		}
		// Returns null with no request when there is no usable thumbnail name, matching the async
		// version.
		return new DownloadTask(getThumbnailUrl(), 
					portal.credentials).execute();
	}

	private final String getThumbnailUrl() {
		// Builds sharingUrl/content/items/<itemId>/info/<thumbnail>; for example, item "abc" and
		// thumbnail "t.png" give ".../content/items/abc/info/t.png".
		return portal.findSharingUrl() + "/content/items/" + 
		itemId + "/info/" + 
		thumbnailFileName;
	}
	
	/**
	 * Returns null when the parser is not at an object start. Unknown keys are skipped with their
	 * whole subtree, so nested values do not break the loop.
	 */
	public static PortalItem fromJson(JsonParser jp, Portal portal) throws Exception {
		
		if (!JsonUtils.isStartObject(jp)) {
			return null;
		}
		
		PortalItem portalItem = new PortalItem(portal);
		// The parser is shared with the caller, so these features stay enabled after this method
		// returns.
		jp.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
		jp.enable(JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS);

		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String key = jp.getCurrentName();
			// After this call the parser sits on a scalar value or on the start of an array or
			// object; each branch below must consume exactly that value.
			jp.nextToken(); // move to value, or start of container

			if (key.equals("accessInformation")) {
				portalItem.credits = jp.getText();
			} else if (key.equals("avgRating")) {
				portalItem.avgRating = jp.getFloatValue();
			} else if (key.equals("description")) {
				portalItem.description = jp.getText();
			} else if (key.equals("extent")) {
				// The extent arrives as [[xmin,ymin],[xmax,ymax]]; a JSON null yields text "null",
				// and that case is handled first.
				if (jp.getText().equals("null")) {
					portalItem.extent = null;
				} else {
					jp.nextToken(); // start array 2 (min point)
					try {
						// The token walk assumes exactly two numbers per corner. Any other shape
						// leaves the parser misaligned for the keys that follow.
						if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
							jp.nextToken(); // first entry
							double xmin = jp.getDoubleValue(); // value
							jp.nextToken();
							double ymin = jp.getDoubleValue(); // value
							jp.nextToken(); // end array 2 (min point)
							jp.nextToken(); // start array 2 (max point)
							jp.nextToken(); // first entry
							double xmax = jp.getDoubleValue(); // value
							jp.nextToken();
							double ymax = jp.getDoubleValue(); // value
							jp.nextToken(); // end array 2 (max point)
							jp.nextToken(); // end array 1

							portalItem.extent = new Envelope(xmin, ymin, xmax,ymax);
						}
					} catch (JsonParseException exception) {
						System.err.println("Error occurred while parsing the extent field of this Item : " + portalItem.itemId);
					}
				}
			} else if (key.equals("id")) {
				portalItem.itemId = jp.getText();
			} else if (key.equals("modified")) {
				portalItem.modified = jp.getLongValue();
			} else if (key.equals("name")) {
				portalItem.name = jp.getText();
			} else if (key.equals("numComments")) {
				portalItem.numComments = jp.getIntValue();
			} else if (key.equals("numRatings")) {
				portalItem.numRatings = jp.getIntValue();
			} else if (key.equals("numViews")) {
				portalItem.numViews = jp.getIntValue();
			} else if (key.equals("owner")) {
				portalItem.owner = jp.getText();
			} else if (key.equals("snippet")) {
				portalItem.snippet = jp.getText();
			} else if (key.equals("spatialReference")) {
				// The value may be a numeric wkid such as 4326 or some other text; a number
				// becomes a wkid reference, and any other text is tried as a spatial reference
				// string.
				String basicSRText = jp.getText();
				if (basicSRText != null && !"null".equals(basicSRText)) {
					try {
						int wkid = Integer.parseInt(basicSRText);
						portalItem.spatialReference = SpatialReference.create(wkid);
					} catch (NumberFormatException ex) {
						try {
							portalItem.spatialReference = SpatialReference.create(jp.getText());
						} catch (Exception e) {
							System.err.println("Unable to construct spatial reference from " + jp.getText());
						}
					}
				} else {
					portalItem.spatialReference = null;
				}
			} else if (key.equals("tags")) {
				// Assumes the value is an array; the loop consumes up to and including END_ARRAY.
				portalItem.tags = new ArrayList<String>();
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					portalItem.tags.add(jp.getText());
				}
			} else if (key.equals("thumbnail")) {
				portalItem.thumbnailFileName = jp.getText();
			} else if (key.equals("title")) {
				portalItem.title = jp.getText();
			} else if (key.equals("type")) {
				portalItem.type = PortalItemType.fromString(jp.getText());
			} else if (key.equals("created")) {
				portalItem.created = jp.getLongValue();
			} else if (key.equals("uploaded")) {
				// "uploaded" and "created" both write created, so whichever key appears later
				// wins.
				portalItem.created = jp.getLongValue();
			} else if (key.equals("access")) {
				// Parsing access depends on the portal's version flag, so the portal must be set
				// before parsing.
				portalItem.access = PortalAccess.fromString(jp.getText(), portal.isPreVersion162());
			} else if (key.equals("url")) {
				portalItem.url = jp.getText();
			} else if (key.equals("licenseInfo")) {
				portalItem.licenseInfo = jp.getText();
			} else {
				jp.skipChildren();
			}
		}
		
		return portalItem;
	}	
	
	public Portal getPortal() {
		return portal;
	}

	public String getItemId() {
		return itemId;
	}

	public String getOwner() {
		return owner;
	}

	public long getCreated() {
		return created;
	}

	public long getModified() {
		return modified;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public PortalItemType getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}

	public List<String> getTags() {
		return tags;
	}

	public String getSnippet() {
		return snippet;
	}

	public String getThumbnailFileName() {
		return thumbnailFileName;
	}

	public Envelope getExtent() {
		return extent;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	public String getCredits() {
		return credits;
	}

	public String getLicenseInfo() {
		return licenseInfo;
	}

	public int getNumComments() {
		return numComments;
	}

	public int getNumRatings() {
		return numRatings;
	}

	public float getAvgRating() {
		return avgRating;
	}

	public int getNumViews() {
		return numViews;
	}

	/**
	 * Getter to access accessibility value {@link PortalItem#access}.
	 * 
	 * @return The {@link PortalAccess} that represents the portal item's access level.
	 */
	public PortalAccess getAccess() {
		return access;
	}
	
	String getUrl() {
		return url;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((access == null) ? 0 : access.hashCode());
		result = prime * result + ((credits == null) ? 0 : credits.hashCode());
		result = prime * result + Float.floatToIntBits(avgRating);
		result = prime * result
				+ ((description == null) ? 0 : description.hashCode());
		result = prime * result + ((itemId == null) ? 0 : itemId.hashCode());
		result = prime * result
				+ ((licenseInfo == null) ? 0 : licenseInfo.hashCode());
		result = prime * result + (int) (modified ^ (modified >>> 32));
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + numComments;
		result = prime * result + numRatings;
		result = prime * result + numViews;
		result = prime * result + ((owner == null) ? 0 : owner.hashCode());
		result = prime * result + ((snippet == null) ? 0 : snippet.hashCode());
		result = prime * result + ((tags == null) ? 0 : tags.hashCode());
		result = prime
				* result
				+ ((thumbnailFileName == null) ? 0 : thumbnailFileName
						.hashCode());
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + (int) (created ^ (created >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof PortalItem))
			return false;
		PortalItem other = (PortalItem) obj;
		if (access != other.access)
			return false;
		if (credits == null) {
			if (other.credits != null)
				return false;
		} else if (!credits.equals(other.credits))
			return false;
		if (Float.floatToIntBits(avgRating) != Float
				.floatToIntBits(other.avgRating))
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (itemId == null) {
			if (other.itemId != null)
				return false;
		} else if (!itemId.equals(other.itemId))
			return false;
		if (licenseInfo == null) {
			if (other.licenseInfo != null)
				return false;
		} else if (!licenseInfo.equals(other.licenseInfo))
			return false;
		if (modified != other.modified)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (numComments != other.numComments)
			return false;
		if (numRatings != other.numRatings)
			return false;
		if (numViews != other.numViews)
			return false;
		if (owner == null) {
			if (other.owner != null)
				return false;
		} else if (!owner.equals(other.owner))
			return false;
		if (snippet == null) {
			if (other.snippet != null)
				return false;
		} else if (!snippet.equals(other.snippet))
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
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		if (type != other.type)
			return false;
		if (created != other.created)
			return false;
		return true;
	}


	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("PortalItem [itemId=");
		builder.append(itemId);
		builder.append(", owner=");
		builder.append(owner);
		builder.append(", created=");
		builder.append(created);
		builder.append(", modified=");
		builder.append(modified);
		builder.append(", name=");
		builder.append(name);
		builder.append(", title=");
		builder.append(title);
		builder.append(", type=");
		builder.append(type);
		builder.append(", description=");
		builder.append(description);
		builder.append(", tags=");
		builder.append(tags);
		builder.append(", snippet=");
		builder.append(snippet);
		builder.append(", thumbnail=");
		builder.append(thumbnailFileName);
		builder.append(", extent=");
		builder.append(extent);
		builder.append(", spatialReference=");
		builder.append(spatialReference);
		builder.append(", credits=");
		builder.append(credits);
		builder.append(", licenseInfo=");
		builder.append(licenseInfo);
		builder.append(", numComments=");
		builder.append(numComments);
		builder.append(", numRatings=");
		builder.append(numRatings);
		builder.append(", avgRating=");
		builder.append(avgRating);
		builder.append(", numViews=");
		builder.append(numViews);
		builder.append(", access=");
		builder.append(access);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Clears the attributes of this {@link PortalItem}.
	 */
	public void clear() {
		// created, modified, thumbnailFileName, url and the numeric fields keep their values;
		// because portal becomes null, any later fetch call will throw.
		this.access  = null;
		this.credits  = null;
		this.description  = null;
		this.extent   = null;
		this.itemId  = null;
		this.licenseInfo  = null;
		this.name  = null;
		this.owner  = null;
		this.portal   = null;
		this.snippet  = null;
		this.spatialReference  = null;
		this.tags  = null;
		this.title  = null;
		this.type  = null;
	}


}
