/*
 * Holds the metadata of one catalog entry, filled field by field by fromJson from a streaming
 * Jackson parser that sits inside the entry's JSON object. fromJson also keeps the Catalog, which
 * getThumbnail later uses for the base URL, user token and credentials. Because of that,
 * getThumbnail only downloads after fromJson and before clear; without a catalog it returns null.
 * compare orders items by upload date so a list of items can be sorted locally.
 */
package com.esri.core.internal.catalog;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.TokenAwareRequestHandler;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents an Entry in a Catalog. An Item may represent a Map, A feature Collection. Or any kind of data
 * item that may be hosted on the Catalog.
 *
 */
public class Item implements PageableResultType{
	/**
	 * Each constant prints as a lowercase field name rather than its constant name, e.g.
	 * AVG_RATING gives "avgrating".
	 */
	public enum SortField{
		TITLE {
			@Override
			public String toString() {
				return "title";
			}
		},
		UPLOADED {
			@Override
			public String toString() {
				return "uploaded";
			}
		},
		TYPE {
			@Override
			public String toString() {
				return "type";
			}
		},
		OWNER {
			@Override
			public String toString() {
				return "owner";
			}
		},
		AVG_RATING {
			@Override
			public String toString() {
				return "avgrating";
			}
		},
		NUM_RATINGS {
			@Override
			public String toString() {
				return "numratings";
			}
		},
		NUM_COMMENTS {
			@Override
			public String toString() {
				return "numcomments";
			}
		},
		NUM_VIEWS {
			@Override
			public String toString() {
				return "numviews";
			}
		};

	}
	/**
	 * The type of data represented by a Catalog Item.
	 *
	 */
	public enum ItemType{
		/**
		 * A WebMap representation
		 */
		WEB_MAP,
		/**
		 * A Feature Collection representation.
		 */
		FEATURE_COLLECTION 
	}
	/**
	 * Matches the exact, case-sensitive type text, so "web map" or any other text gives null, and
	 * a null typeName throws NullPointerException.
	 */
	private static ItemType parseItemType(String typeName){
		if (typeName.equals("Web Map")) {
			return ItemType.WEB_MAP;
		}
		if (typeName.equals("Feature Collection")) {
			return ItemType.FEATURE_COLLECTION;
		}
		return null;

	}

	String itemId;
	String itemRef;
	String itemTypeName;
	String ownerName;
	User owner;
	Date uploaded;
	Date modifiedDate;
	String guid;
	String name;
	String title;
	List<String> typeKeywords;
	String description;
	List<String> tags;
	String snippet;
	String thumbnail;
	/**
	 * Cache for the downloaded thumbnail bytes; null means not fetched yet or the last fetch
	 * failed.
	 */
	byte[] thumbnailData;
	String documentation;
	Envelope extent;
	SpatialReference spatialReference;
	String licenseInfoHtml;
	String url;
	String access;
	int numComments;
	int numRatings;
	int size;
	float avgRating;
	int numViews;
	ItemType type;
	/**
	 * Set by fromJson and read by getThumbnail; clear sets it back to null.
	 */
	Catalog catalog;
	private String mcsAddress;

	protected Item(URL url) {
	}
	public Item(){
	}
	/**
	 * Each pass reads a field name, steps to its value and stores it. The loop stops at the first
	 * END_OBJECT at this level. All fields are set even when the filter rejects the item. It
	 * returns false only when a filter is given and its itemType differs from the parsed type,
	 * e.g. a WEB_MAP filter with "type":"Feature Collection".
	 */
	@Override
	public boolean fromJson(JsonParser parser,Filter filter, Catalog catalog) throws Exception{
		this.catalog = catalog;
		while(parser.nextToken() != JsonToken.END_OBJECT){
			String currentName = parser.getCurrentName();
			// Moves from the field name to its value, so the getText and get...Value calls below
			// read the value.
			parser.nextToken();
			if(currentName.equals("id")){
				itemId = parser.getText();
			}else if(currentName.equals("item")){
				itemRef =  parser.getText();
			}else if(currentName.equals("itemType")){
				itemTypeName =  parser.getText();
			}else if(currentName.equals("owner")){
				ownerName =  parser.getText();
			}else if(currentName.equals("uploaded")){
				// Dates are epoch milliseconds, given either as a quoted string or as an integer;
				// any other token, such as null, leaves the field unchanged.
				if(parser.getCurrentToken() == JsonToken.VALUE_STRING){
					// A non-numeric string throws NumberFormatException, which escapes fromJson.
					uploaded = new Date(new Long(parser.getText()));
				}else if(parser.getCurrentToken() == JsonToken.VALUE_NUMBER_INT ){
					uploaded = new Date(parser.getLongValue());
				}
			}else if(currentName.equals("modified")){
				if(parser.getCurrentToken() == JsonToken.VALUE_STRING){
					modifiedDate = new Date(new Long(parser.getText()));
				}else if(parser.getCurrentToken() == JsonToken.VALUE_NUMBER_INT ){
					modifiedDate = new Date(parser.getLongValue());
				}
			}else if(currentName.equals("guid")){
				guid =  parser.getText();
			}else if(currentName.equals("name")){
				name =  parser.getText();
			}else if(currentName.equals("title")){
				title =  parser.getText();
			}else if(currentName.equals("type")){
				type =parseItemType( parser.getText());
			}else if(currentName.equals("typeKeywords")){
				typeKeywords = new ArrayList<String>();
				// Takes the text of each token up to END_ARRAY, so it expects a flat array of
				// scalar values.
				while(parser.nextToken()!= JsonToken.END_ARRAY){
					typeKeywords.add(parser.getText());
				}
			}else if(currentName.equals("description")){
				description =  parser.getText();
			}else if(currentName.equals("tags")){
				tags = new ArrayList<String>();

				while(parser.nextToken() != JsonToken.END_ARRAY){
					tags.add(parser.getText());
				}
			}else if(currentName.equals("snippet")){
				snippet =  parser.getText();
			}else if(currentName.equals("thumbnail")){
				thumbnail =  parser.getText();
			}else if(currentName.equals("documentation")){
				documentation =  parser.getText();
			}else if(currentName.equals("extent")){
				// A JSON null value reads as the text "null"; any other value is expected to be
				// the outer array of [[xmin,ymin],[xmax,ymax]].
				if (parser.getText().equals("null")) {
					extent = null;
				} else {
					// Steps from the outer START_ARRAY to the first inner START_ARRAY.
					parser.nextToken();
					try {
						if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
							// Walks the tokens [ xmin ymin ] [ xmax ymax ] ] in order; after the
							// last step the parser rests on the outer END_ARRAY, so the main
							// loop's nextToken lands on the next field name.
							parser.nextToken();
							double xmin = parser.getDoubleValue();
							parser.nextToken();
							double ymin = parser.getDoubleValue();
							parser.nextToken();// first pair closed now.
							parser.nextToken();
							parser.nextToken();
							double xmax = parser.getDoubleValue();
							parser.nextToken();
							double ymax = parser.getDoubleValue();
							parser.nextToken();
							parser.nextToken();// close outer array now.
							extent = new Envelope(xmin, ymin, xmax, ymax);
						}
					} catch (JsonParseException e) {
						// After a parse error the extent keeps its earlier value, and the main
						// loop goes on from wherever the parser stopped.
						System.err.println(
								"Error occurred while parsing the extent field of this Item : " +itemId);
					}  
				}
			}else if(currentName.equals("spatialReference")){
				// Digit text such as "4326" becomes a wkid. Any other text is passed whole to
				// SpatialReference.create(String), and a failure there only prints a message.
				String txtSpRef = parser.getText();
				if (txtSpRef == null || txtSpRef.equals("null")) {
					spatialReference = null;
				} else {
					try {
						int wkid = Integer.parseInt(txtSpRef);
						this.spatialReference = SpatialReference.create(wkid);
					} catch (NumberFormatException e) {
						try {
							spatialReference =SpatialReference.create(parser.getText());
						} catch (Exception e1) {
							System.err.println("Unable to construct spatial reference from "+parser.getText());
						}
					}
				}   
			}else if(currentName.equals("accessInformation")){
				// Both accessInformation and access write the same field, so whichever comes later
				// in the JSON wins.
				access =  parser.getText();
			}else if(currentName.equals("licenseInfo")){
				licenseInfoHtml =  parser.getText();
			}else if(currentName.equals("url")){
				url =  parser.getText();
			}else if(currentName.equals("access")){
				access= parser.getText();
			}else if(currentName.equals("size")){
				// These numeric getters throw if the value token is not a number, and the
				// exception leaves fromJson.
				size=parser.getIntValue();
			}else if(currentName.equals("numComments")){
				numComments=parser.getIntValue();
			}else if(currentName.equals("numRatings")){
				numRatings= parser.getIntValue();
			}else if(currentName.equals("avgRating")){
				avgRating=parser.getFloatValue();
			}else if(currentName.equals("numViews")){
				numViews= parser.getIntValue();
			}else{
				// Passes over the whole object or array of an unknown field; for a scalar it does
				// nothing, since the value token is already consumed.
				parser.skipChildren();
			}
		}
		// If the filter's itemType is null, only items whose type text parsed to null are
		// accepted.
		if(filter != null && this.type != filter.itemType)
			return false;
		return true;
	}

	public String getId(){
		return itemId;
	}

	public User getOwner() throws CatalogException {
		throw new CatalogException("Not implemeted yet");
	}
	public String getOwnerName(){
		return ownerName;
	}

	public Date getUploaded(){
		return uploaded;
	}

	public Date getModifiedDate(){
		return modifiedDate;
	}

	public String getGuid(){
		return guid;
	}

	public String getName(){
		return name;

	}

	/**
	 * The stored text is parsed on each call; malformed text prints a stack trace and gives null.
	 */
	public URL getUrl() {
		try {
			return url == null ? null : new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getTitle(){
		return title;
	}

	public List<String> getKeywords(){
		return typeKeywords;
	}

	public String getDescription(){
		return description;
	}

	public List<String> getTags(){
		return tags;
	}


	public String getSnippet(){
		return snippet;
	}


	/**
	 * Downloads once and caches the bytes. The URL is the catalog URL followed by
	 * /content/items/<id>/info/<thumbnail>, e.g. id "abc" with thumbnail "t.png" gives
	 * .../content/items/abc/info/t.png. A token parameter is added when the catalog has a user
	 * token. Any failure prints a trace and returns null, and the next call tries again.
	 */
	public byte[] getThumbnail(){
		try {
			if (thumbnailData == null) {//not downloaded yet
				String tnUrl = catalog.getUrl() + "/content/items/" + this.itemId + "/info/" + this.thumbnail;
				HashMap<String, String> params = new HashMap<String, String>();
				if(catalog.getUserToken()!= null){
					params = new HashMap<String, String>();
					params.put("token", catalog.getUserToken());
				}
				thumbnailData = TokenAwareRequestHandler.getBytes(tnUrl, params, catalog.getCredentials());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return thumbnailData;
	}

	/**
	 * Returns only what is already cached and never starts a download.
	 */
	public byte[] getThumbnailIfExists() {
		return (thumbnailData == null) ? null : thumbnailData;
	}

	/**
	 * Sets the reference fields to null. The numeric counts, the rating and mcsAddress keep their
	 * values.
	 */
	public void clear() {
		thumbnailData = null;
		licenseInfoHtml = null;
		itemId = null;
		itemRef = null;
		itemTypeName = null;
		ownerName = null;
		owner = null;
		uploaded = null;
		modifiedDate = null;
		guid = null;
		name = null;
		title = null;
		typeKeywords = null;
		description = null;
		tags = null;
		snippet = null;
		thumbnail = null;
		thumbnailData = null;
		documentation = null;
		extent = null;
		spatialReference = null;
		licenseInfoHtml = null;
		url = null;
		access = null;
		type = null;
		catalog = null;
	}

	public String getDocumentation(){
		return documentation;
	}

	public Envelope getExtent(){
		return extent;
	}

	public SpatialReference getSpRef(){
		return spatialReference;
	}

	public String getLicenseInfoHtml(){
		return licenseInfoHtml;
	}

	public String getAccess(){
		return access;
	}

	public int getNumComments(){
		return numComments;
	}

	public int getNumRatings(){
		return numRatings;
	}

	public int getSize(){
		return size;
	}

	public float getAvgRating(){
		return avgRating;
	}

	public int getNumViews(){
		return numViews;
	}

	public ItemType getType() {
		return type;
	}
	/**
	 * Orders items by upload date, earliest first, e.g. an earlier upload returns -1. Both
	 * uploaded dates must be non-null, and the argument must be an Item.
	 */
	@Override
	public <T extends PageableResultType> int compare(T item){
		if(this.uploaded.before(((Item)item).uploaded))
			return -1;
		else if(this.uploaded.after(((Item)item).uploaded))
			return 1;
		else
			return 0;
	}
	/**
	 * fromJson never sets this value; only setMCSAddress does.
	 */
	public String getMCSAddress() {
		return mcsAddress;
	}
	public void setMCSAddress(String mcsAddress) {
		this.mcsAddress = mcsAddress;
	}
}
