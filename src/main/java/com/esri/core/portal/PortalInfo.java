package com.esri.core.portal;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.service.DownloadTask;
import com.esri.core.internal.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * This class represents a Portal Site's information resource.
 * 
 * <p>
 * This class encapsulates the required properties of the Portal and provides
 * the methods needed to manage the resource.
 */
public class PortalInfo {

	/**
	 * Class representing the helper services in a portal.
	 */
	public static class HelperServices {

		String printService;
		String routeService;
		String geometryService;
		/**
		 * This list is created eagerly, so the getter returns an empty list rather than null when
		 * no geocode services are given.
		 */
		ArrayList<GeocodeServiceInfo> geocodeServices = new ArrayList<GeocodeServiceInfo>();

		/**
		 * The URL of the print service.
		 */
		public String getPrintService() {
			return printService;
		}

		/**
		 * The URL of the route service.
		 */
		public String getRouteService() {
			return routeService;
		}

		/**
		 * The URL of the geometry service.
		 */
		public String getGeometryService() {
			return geometryService;
		}

		/**
		 * The Geocoding services.
		 */
		public List<GeocodeServiceInfo> getGeocodeServices() {
			return geocodeServices;
		}

		/**
		 * Parses the helperServices object. Returns null if the parser is not at an object start.
		 * Only the geocode, route, geometry and printTask entries are read, and the rest are
		 * skipped.
		 */
		public static HelperServices fromJson(JsonParser parser) throws Exception {
			if (!JsonUtils.isStartObject(parser))
				return null;
			HelperServices instance = new HelperServices();
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String textParName = parser.getCurrentName();
				if (textParName.equalsIgnoreCase("geocode")) {
					// Each array element is parsed as a geocode entry. A non-array value is left
					// unread here, so geocodeServices stays empty.
					if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
						while (parser.nextToken() != JsonToken.END_ARRAY) {
							GeocodeServiceInfo gsi = GeocodeServiceInfo.fromJson(parser);
							instance.geocodeServices.add(gsi);
						}
					}
				} else if (textParName.equalsIgnoreCase("route")) {
					if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
						// Only the "url" member of the nested object is kept. Other scalar members
						// are passed over by this loop.
						while (parser.nextToken() != JsonToken.END_OBJECT) {
							textParName = parser.getCurrentName();
							parser.nextToken();
							if (parser.getCurrentName().equalsIgnoreCase("url"))
								instance.routeService = parser.getText();
						}
					}
				} else if (textParName.equalsIgnoreCase("geometry")) {
					if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
						while (parser.nextToken() != JsonToken.END_OBJECT) {
							textParName = parser.getCurrentName();
							parser.nextToken();
							if (parser.getCurrentName().equalsIgnoreCase("url"))
								instance.geometryService = parser.getText();
						}
					}
				} else if (textParName.equalsIgnoreCase("printTask")) {
					if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
						while (parser.nextToken() != JsonToken.END_OBJECT) {
							textParName = parser.getCurrentName();
							parser.nextToken();
							if (parser.getCurrentName().equalsIgnoreCase("url"))
								instance.printService = parser.getText();
						}
					}
				} else {
					// The value of an unknown key is skipped whole, so the outer loop stays
					// aligned on field names.
					parser.skipChildren();
				}
			}
			return instance;
		}

		@Override
		public String toString() {
			return "HelperServices [print=" + printService + ", route="
					+ routeService + ", geometry=" + geometryService
					+ ", geocodeServiceInfos=" + geocodeServices + "]";
		}

	}

	public static class GeocodeServiceInfo {

		String url;
		String northLat;
		String southLat;
		String eastLon;
		String westLon;

		/**
		 * The address of the geocode service.
		 */
		public String getUrl() {
			return url;
		}

		/**
		 * The northern latitude of the geographical extent over which the
		 * service is valid.
		 */
		public String getNorthLat() {
			return northLat;
		}

		/**
		 * The southern latitude of the geographical extent over which the
		 * service is valid.
		 */
		public String getSouthLat() {
			return southLat;
		}

		/**
		 * The eastern longitude of the geographical extent over which the
		 * service is valid.
		 */
		public String getEastLon() {
			return eastLon;
		}

		/**
		 * The western longitude of the geographical extent over which the
		 * service is valid.
		 */
		public String getWestLon() {
			return westLon;
		}

		/**
		 * Parses one geocode entry. Returns null if the parser is not at an object start, and the
		 * caller then adds that null to the list. Extent bounds are kept as the raw text, not
		 * parsed into numbers.
		 */
		public static GeocodeServiceInfo fromJson(JsonParser parser) throws Exception {
			if (!JsonUtils.isStartObject(parser))
				return null;
			GeocodeServiceInfo instance = new GeocodeServiceInfo();
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String principalName = parser.getCurrentName();
				parser.nextToken();

				if (principalName.equalsIgnoreCase("url")) {
					instance.url = parser.getText();
				} else if (principalName.equalsIgnoreCase("northLat")) {
					instance.northLat = parser.getText();
				} else if (principalName.equalsIgnoreCase("southLat")) {
					instance.southLat = parser.getText();
				} else if (principalName.equalsIgnoreCase("eastLon")) {
					instance.eastLon = parser.getText();
				} else if (principalName.equalsIgnoreCase("westLon")) {
					instance.westLon = parser.getText();
				} else {
					// Nested values under unknown keys are skipped so the next iteration lands on
					// a field name.
					parser.skipChildren();
				}
			}

			return instance;
		}

		@Override
		public String toString() {
			return "GeocodeServiceInfo [url=" + url + ", northLat=" + northLat
					+ ", southLat=" + southLat + ", eastLon=" + eastLon
					+ ", westLon=" + westLon + "]";
		}

	}

	/**
	 * Supplies the sharing URL, server version and credentials used when building and sending
	 * thumbnail requests.
	 */
	final Portal portal;
	PortalInfo(Portal portal) {
		this.portal = portal;
	}

	// fields
	String basemapGalleryGroupQuery;
	String homepageFeaturedContentGroupQuery;
	BaseMap defaultBaseMap;
	MapGeometry defaultExtent;
	String organizationDescription;
	List<String> featuredGroupsQueries;
	String featuredItemsGroupQuery;
	String organizationId;
	String organizationName;
	String portalThumbnailFileName;
	String portalName;
	boolean showHomePageDescription;
	String organizationThumbnailFileName;
	PortalAccess access;
	PortalMode portalMode;
	String urlKey;
	String customBaseURL;
	/**
	 * Both sharing flags default to true and stay true unless the response says otherwise.
	 */
	boolean canSearchPublic = true;
	boolean canSharePublic = true;
	String ipCountryCode;
	HelperServices helperServices;

	/**
	 * Downloads either the organization or the portal thumbnail asynchronously and reports the
	 * bytes or the failure to the listener.
	 */
	private void fetchThumbnail(boolean isOrganizationThumbnail,
			final PortalListener<byte[]> portalListener) {
		String requestUrl = buildThumbnailUrl(isOrganizationThumbnail);
		// With no usable URL the listener gets a null result, not an error, and no request is
		// submitted.
		if (requestUrl == null) {
			portalListener.onCallback(null);
			return;
		}

		DownloadTask binaryRequest = new DownloadTask(
				requestUrl, portal.credentials,
				new TaskListener<byte[]>() {

					// Results with any other status are dropped, so the listener may never be
					// called for them.
					@Override
					public void onCompletion(short status,
							final byte[] bytes) {
						// only a status of 1 delivers the bytes
						if (status != TaskListener.ON_OK)
							return;

						portalListener.onCallback(bytes);
					}

					@Override
					public void onError(final Throwable e) {
						portalListener.onError(e);
					}
				});

		// Requests go to a shared single-thread executor, so thumbnail fetches run one at a time
		// in submission order. The listener is called on that thread, not on the caller's thread.
		TaskExecutors.singleExecutor.submit(binaryRequest);
	}

	private final String buildThumbnailUrl(boolean isOrganizationThumbnail) {
		StringBuilder sb = new StringBuilder();
		sb.append(portal.findSharingUrl());
		if (isOrganizationThumbnail) {
			// A missing, blank or literal "null" file name means there is no thumbnail, and null
			// is returned instead of a URL ending in that text.
			if (organizationThumbnailFileName == null
					|| organizationThumbnailFileName.trim().length() == 0
					|| organizationThumbnailFileName.equalsIgnoreCase("null"))
				return null;
			if (portal.isPreVersion162()) {
				sb.append("/accounts");
			} else {
				sb.append("/portals");
			}
			sb.append("/self/resources/");
			sb.append(organizationThumbnailFileName);
		} else {
			if (portalThumbnailFileName == null
					|| portalThumbnailFileName.trim().length() == 0
					|| portalThumbnailFileName.equalsIgnoreCase("null"))
				return null;
			sb.append("/info/");
			sb.append(portalThumbnailFileName);
		}

		return sb.toString();
	}

	/**
	 * Fetch the thumbnail in an asynchronous approach.
	 * 
	 * @param listener
	 *            Handles the callback or error generated as a result of
	 *            fetching the thumbnail of the PortalInfo.
	 */
	@Deprecated
	public void fetchOrganizationThumbnail(
			final PortalListener<byte[]> listener) {
		// Only null and the exact text "null" are rejected here with an error. A blank name passes
		// this check, and fetchThumbnail then reports it as a null callback.
		if (organizationThumbnailFileName == null
				|| "null".equals(organizationThumbnailFileName)) {
			PortalException pe = new PortalException(
					"Thumbnail URL cannot be null.");
			listener.onError(pe);
			return;
		}
		fetchThumbnail(true, listener);
	}

	/**
	 * Fetch the thumbnail synchronously.
	 * 
	 * @return the thumbnail.
	 */
	public byte[] fetchOrganizationThumbnail() throws Exception {
		// Null, not an exception, signals that no organization thumbnail is set.
		if (organizationThumbnailFileName == null
				|| organizationThumbnailFileName.trim().length() == 0
				|| "null".equals(organizationThumbnailFileName)) {
			return null;
		}
		// This runs on the calling thread and blocks until the download finishes.
		return new DownloadTask(buildThumbnailUrl(true),
				portal.credentials).execute();
	}

	/**
	 * Fetch the thumbnail in an asynchronous approach.
	 * 
	 * @param listener
	 *            Handles the callback or error generated as a result of
	 *            fetching the thumbnail of the desired file
	 */
	@Deprecated
	public void fetchPortalThumbnail(final PortalListener<byte[]> listener) {
		if (portalThumbnailFileName == null
				|| "null".equals(portalThumbnailFileName)) {
			PortalException pe = new PortalException(
					"Thumbnail URL cannot be null.");
			listener.onError(pe);
			return;
		}
		fetchThumbnail(false, listener);
	}

	/**
	 * Fetch the thumbnail synchronously.
	 * 
	 * @return the thumbnail.
	 */
	public byte[] fetchPortalThumbnail() throws Exception {
		// Null, not an exception, signals that no portal thumbnail is set.
		if (portalThumbnailFileName == null
				|| portalThumbnailFileName.trim().length() == 0
				|| "null".equals(portalThumbnailFileName)) {
			return null;
		}

		// This runs on the calling thread and blocks until the download finishes.
		return new DownloadTask(buildThumbnailUrl(false),
				portal.credentials).execute();
	}

	/**
	 * Builds a PortalInfo from the portal's self description. Returns null if the parser is not at
	 * an object start, and leaves the parser on that object's END_OBJECT.
	 */
	public static PortalInfo fromJson(JsonParser parser, Portal portal)
			throws Exception {

		if (!JsonUtils.isStartObject(parser))
			return null;

		PortalInfo c = new PortalInfo(portal);
		// Server text may contain raw control characters and NaN or Infinity numbers, so the
		// parser is relaxed before any field is read; without this such a response would throw
		// midway through the object.
		parser.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
		parser.enable(JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS);
		// The loop expects the parser to be positioned on a field name. It reads the name, then
		// advances to the value. Keys that are not recognized have their whole value skipped, so
		// nested objects do not desynchronise the loop.
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String parName = parser.getCurrentName();
			parser.nextToken();
			if (parName.equals("basemapGalleryGroupQuery")) {
				c.basemapGalleryGroupQuery = parser.getText();
			} else if (parName.equals("homePageFeaturedContent")) {
				c.homepageFeaturedContentGroupQuery = parser.getText();
			} else if (parName.equals("access")) {
				c.access = PortalAccess.fromString(parser.getText(),portal.isPreVersion162());
			} else if (parName.equals("defaultBasemap")) { // Object
				c.defaultBaseMap = BaseMap.fromJson(parser);
			} else if (parName.equals("defaultExtent")) {
				c.defaultExtent = GeometryEngine.jsonToGeometry(parser);
			} else if (parName.equals("description")) {
				c.organizationDescription = parser.getText();
			} else if (parName.equals("featuredGroups")) {
				// The list is created as soon as the key appears, so a present but non-array value
				// gives an empty list, while an absent key leaves the field null.
				c.featuredGroupsQueries = new ArrayList<String>();
				if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						PortalGroup portalGroup = PortalGroup.fromJson(parser,
								portal);
						// Each query is built from the group's title and owner. For example, title
						// Parks and owner admin give title:"Parks" AND owner:"admin". A group with
						// neither gives an empty string, which is still added so that positions
						// match the array.
						StringBuilder queryStringSB = new StringBuilder(32);
						if (portalGroup.title != null) {
									queryStringSB
											.append("title:\"")
											.append(portalGroup.title)
											.append("\"");
						}
						if (portalGroup.owner != null) {
							// " AND " is added only between two terms, so a group with just an
							// owner gives owner:"..." with no leading operator.
							if (queryStringSB.length() > 0)
								queryStringSB.append(" AND ");
							queryStringSB.append("owner:\"")
									.append(portalGroup.owner).append("\"");
						}
						c.featuredGroupsQueries.add(queryStringSB.toString());
						 
					}
				}
			} else if (parName.equals("featuredItemsGroupQuery")) {
				c.featuredItemsGroupQuery = parser.getText();
			} else if (parName.equals("id")) {
				c.organizationId = parser.getText();
			} else if (parName.equals("name")) {
				c.organizationName = parser.getText();
			} else if (parName.equals("portalName")) {
				c.portalName = parser.getText();
			} else if (parName.equals("portalThumbnail")) {
				c.portalThumbnailFileName = parser.getText();
			} else if (parName.equals("showHomePageDescription")) {
				c.showHomePageDescription = parser.getBooleanValue();
			} else if (parName.equals("thumbnail")) {
				c.organizationThumbnailFileName = parser.getText();
			} else if (parName.equals("canSharePublic")) {
				c.canSharePublic = parser.getBooleanValue();
			} else if (parName.equals("canSearchPublic")) {
				c.canSearchPublic = parser.getBooleanValue();
			} else if (parName.equals("portalMode")) {
				c.portalMode = PortalMode.fromString(parser.getText());
			} else if (parName.equals("urlKey")) {
				c.urlKey = parser.getText();
			} else if (parName.equalsIgnoreCase("customBaseUrl")) {
				c.customBaseURL = parser.getText();
			} else if (parName.equalsIgnoreCase("helperServices")) {
				c.helperServices = HelperServices.fromJson(parser);
			} else if (parName.equalsIgnoreCase("ipCntryCode")) {
				c.ipCountryCode = parser.getText();
			} else {
				parser.skipChildren();
			}

		}
		// A response without an "access" field is treated as public, so getAccess never returns
		// null for an instance built here.
		if (c.access == null)
			c.access = PortalAccess.PUBLIC;
		return c;
	}

	
	/**
	 * The portal, to which the portal info instance belongs.
	 */
	public Portal getPortal() {
		return portal;
	}
	
	/**
	 * The query that can be used to search for groups to work with the new basemap gallery.
	 */
	public String getBasemapGalleryGroupQuery() {
		return basemapGalleryGroupQuery;
	}
	
	/**
	 * The query that can be used to search for content to display on the portal home page
	 */
	public String getHomepageFeaturedContentGroupQuery() {
		return homepageFeaturedContentGroupQuery;
	}

	/**
	 * A basemap object that provides details about the default basemap used in the portal.
	 * 
	 */
	public BaseMap getDefaultBaseMap() {
		return defaultBaseMap;
	}

	/**
	 * A geometry that provides details about the default extent for the portal.
	 */
	public MapGeometry getDefaultExtent() {
		return defaultExtent;
	}

	/**
	 * The organization description.
	 */
	public String getOrganizationDescription() {
		return organizationDescription;
	}

	/**
	 * Queries for looking up the featured groups, built from their titles and owners.
	 */
	public List<String> getFeaturedGroupsQueries() {
		return featuredGroupsQueries;
	}

	/**
	 * The query string used to lookup the featured items for this organization.
	 */
	public String getFeaturedItemsGroupQuery() {
		return featuredItemsGroupQuery;
	}

	public String getOrganizationId() {
		return organizationId;
	}

	public String getOrganizationName() {
		return organizationName;
	}

	public String getPortalName() {
		return portalName;
	}
	
	public HelperServices getHelperServices() {
		return helperServices;
	}

	/**
	 * The file name of the thumbnail used for the portal banner.
	 * <p>
	 * Get it by fetchPortalThumbnail() method.
	 * 
	 * @return String
	 */
	public String getPortalThumbnailFileName() {
		return portalThumbnailFileName;
	}
	
	/**
	 * Whether the home page description is displayed for the portal or not.
	 */
	public boolean isShowHomePageDescription() {
		return showHomePageDescription;
	}
	
	/**
	 * The file name of the thumbnail associated with the organization.
	 * <p>
	 * Get it by fetchOrganizationThumbnail() method.
	 * 
	 * @return String
	 */
	public String getOrganizationThumbnailFileName() {
		return organizationThumbnailFileName;
	}
	
	/**
	 * Access to the portal; public if not given.
	 */
	public PortalAccess getAccess() {
		return access;
	}

	/**
	 * Indicates the mode in which the portal is running.
	 */
	public PortalMode getPortalMode() {
		return portalMode;
	}

	/**
	 * The key used to uniquely share items in the organization.
	 */
	public String getUrlKey() {
		return urlKey;
	}

	/**
	 * The custom base URL for the organization.
	 */
	public String getCustomBaseURL() {
		return customBaseURL;
	}

	/**
	 * Indicates if the organization is allowed to search public content outside of the organization.
	 */
	public boolean isCanSearchPublic() {
		return canSearchPublic;
	}

	/**
	 * Indicates if the organization is allowed to share public content outside of the organization.
	 */
	public boolean isCanSharePublic() {
		return canSharePublic;
	}

	/**
	 *  ip address country code
	 */
	public String getIpCountryCode() {
		return ipCountryCode;
	}

	@Override
	public String toString() {
		return "PortalInfo [portal=" + portal + ", basemapGalleryGroupQuery="
				+ basemapGalleryGroupQuery
				+ ", homepageFeaturedContentGroupQuery="
				+ homepageFeaturedContentGroupQuery + ", defaultBaseMap="
				+ defaultBaseMap + ", defaultExtent=" + defaultExtent
				+ ", organizationDescription=" + organizationDescription
				+ ", featuredGroupsQueries=" + featuredGroupsQueries
				+ ", featuredItemsGroupQuery=" + featuredItemsGroupQuery
				+ ", organizationId=" + organizationId + ", organizationName="
				+ organizationName + ", portalThumbnailFileName="
				+ portalThumbnailFileName + ", portalName=" + portalName
				+ ", showHomePageDescription=" + showHomePageDescription
				+ ", organizationThumbnailFileName="
				+ organizationThumbnailFileName + ", access=" + access
				+ ", portalMode=" + portalMode + ", urlKey=" + urlKey
				+ ", customBaseURL=" + customBaseURL + ", canSearchPublic="
				+ canSearchPublic + ", canSharePublic=" + canSharePublic
				+ ", ipCountryCode=" + ipCountryCode + ", helperServices="
				+ helperServices + "]";
	}

}
