/*
 * Wraps a geocoding web service URL and optional credentials, and turns each call into a parameter
 * object and a task: address-to-location lookups, batch geocoding, reverse geocoding and free-text
 * find. Each operation has a synchronous form that builds params, creates the task and returns
 * execute()'s result on the calling thread. Each also has an asynchronous form that builds the
 * same task with a CallbackTaskListener and submits it to TaskExecutors.responseExecutor. The shorter
 * overloads only fill in null spatial references and delegate to the full ones. url and
 * credentials are set once in a constructor and then only read by every request.
 */
package com.esri.core.tasks.ags.geocode;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.io.handler.TokenRequest;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.tasks.geocode.BatchGeocodeParams;
import com.esri.core.internal.tasks.geocode.BatchGeocodeTask;
import com.esri.core.internal.tasks.geocode.FindAddressCandidatesTask;
import com.esri.core.internal.tasks.geocode.FindGeocodeTask;
import com.esri.core.internal.tasks.geocode.FindParams;
import com.esri.core.internal.tasks.geocode.ReverseGeocodeParams;
import com.esri.core.internal.tasks.geocode.ReverseGeocodeTask;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.tasks.CallbackTaskListener;
import com.esri.runtime.ArcGISRuntime;

import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * The Locator task provides access to find addresses from coordinates (reverse
 * geocoding) and find coordinates from addresses (forward geocoding, aka
 * geocoding).
 * 
 */
public class Locator 
{
	/**
	 * Runs once, when the class is first loaded, so the runtime is initialized before either
	 * constructor asks ArcGISRuntime.isLicensed.
	 */
	static
	{
		ArcGISRuntime.initialize();
	}

	/**
	 * Service address handed to every task and to getInfo; stays null when the constructor found
	 * the runtime unlicensed.
	 */
	private String url;
	/**
	 * Passed to the address, batch and reverse tasks and to the token request in getInfo; null
	 * means no credentials are given.
	 */
	private UserCredentials credentials;

	/**
	 * @param url
	 *            The URL of the geocoding web service
	 */
	public Locator(String url) {
		// The field is assigned only under a license; otherwise url stays null for the life of the
		// object.
		if (ArcGISRuntime.isLicensed()) {
			this.url = url;
		}
	}

	/**
	 * @param url
	 *            The URL of the geocoding web service
	 * @param credentials
	 *            The credentials used for geocoding service authentication
	 * 
	 * @throws EsriSecurityException
	 */
	public Locator(String url, UserCredentials credentials)
			throws EsriSecurityException {
		// As in the one-argument constructor, both fields stay null when the runtime is not
		// licensed.
		if (ArcGISRuntime.isLicensed()) {
			this.url = url;
			// Keeps the object returned by getCopy rather than the caller's instance; a null
			// argument stays null instead of failing on the getCopy call.
			this.credentials = (credentials == null) ? null : credentials
					.getCopy();
		}
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Returns the Locator service information.
	 * 
	 * @return a Locator service information.
	 * 
	 * @throws Exception
	 */
	public LocatorServiceInfo getInfo() throws Exception 
	{
		// Requests JSON from the service URL itself with no extra parameters, attaching a token
		// request built from the same URL and credentials, then parses the reply with
		// LocatorServiceInfo.fromJson; request and parse failures propagate to the caller.
		return LocatorServiceInfo.fromJson(JsonRequestHandler
				.requestJsonWithCredentials(url, null,
						TokenRequest.create(url, credentials)));
	}

	/**
	 * Returns candidate locations for a specified address. Synchronous method.
	 * 
	 * @param addressFields
	 *            A hash map that contains one or more address fields. The
	 *            content of the fields depend on the locators. You can find out
	 *            the locator service information by calling
	 *            {@link Locator#getInfo()}.
	 * @param outFields
	 *            A list of strings to identify what extra fields should be
	 *            retrieved.
	 * @return locations of the address available in the locator service.
	 * @throws Exception
	 */
	public List<LocatorGeocodeResult> addressToLocations(
			Map<String, String> addressFields, List<String> outFields)
			throws Exception {
		// Delegates with outSR null, so the FindParams carry no output spatial reference.
		return addressToLocations(addressFields, outFields, null);
	}

	/**
	 * Returns candidate locations for a specified address. Asynchronous method.
	 * 
	 * @param addressFields
	 *            A hash map that contains one or more address fields. The
	 *            content of the fields depend on the locators. You can find out
	 *            the locator service information by calling
	 *            {@link Locator#getInfo()}.
	 * @param outFields
	 *            A list of strings to identify what extra fields should be
	 *            retrieved.
	 * @param callback
	 *            The callback used to marshal asynchronous requests.
	 * 
	 * @throws Exception
	 */
	public void addressToLocationsAsync(Map<String, String> addressFields,
			List<String> outFields,
			CallbackListener<List<LocatorGeocodeResult>> callback)
			throws Exception {
		// Same delegation as the synchronous overload: outSR is null and the callback is passed
		// through unchanged.
		addressToLocationsAsync(addressFields, outFields, null, callback);
	}

	/**
	 * Returns candidate locations for a specified address. Synchronous method.
	 * 
	 * @param addressFields
	 *            A hash map that contains one or more address fields. The
	 *            content of the fields depend on the locators. You can find out
	 *            the locator service information by calling
	 *            {@link Locator#getInfo()}.
	 * @param outFields
	 *            A list of strings to identify what extra fields should be
	 *            retrieved.
	 * 
	 * @param outSR
	 *            The out spatial reference for this request.
	 * @return locations of the address available in the locator service.
	 * @throws Exception
	 */
	public List<LocatorGeocodeResult> addressToLocations(
			Map<String, String> addressFields, List<String> outFields,
			SpatialReference outSR) throws Exception {
		// addressFields becomes the request's base parameters as-is, so its keys must be the
		// locator's own field names, such as those listed by getInfo's address fields.
		FindParams params = createParams(addressFields, outFields, outSR);
		// Blocks the calling thread until the task returns its candidate list or throws.
		return new FindAddressCandidatesTask(params, url, credentials)
				.execute();
	}

	/**
	 * Returns candidate locations for a specified address. Asynchronous method.
	 * 
	 * @param addressFields
	 *            A hash map that contains one or more address fields. The
	 *            content of the fields depend on the locators. You can find out
	 *            the locator service information by calling
	 *            {@link Locator#getInfo()}.
	 * @param outFields
	 *            A list of strings to identify what extra fields should be
	 *            retrieved.
	 * @param outSR
	 *            The out spatial reference for this request.
	 * @param callback
	 *            The callback used to marshal asynchronous requests.
	 * 
	 * @throws Exception
	 */
	public void addressToLocationsAsync(Map<String, String> addressFields,
			List<String> outFields, SpatialReference outSR,
			CallbackListener<List<LocatorGeocodeResult>> callback)
			throws Exception {
		FindParams params = createParams(addressFields, outFields, outSR);
		// The event-dispatch check runs here on the caller's thread, before submission; evaluated
		// inside the executor it would always see a worker thread instead.
		FindAddressCandidatesTask task = new FindAddressCandidatesTask(params,
				url, credentials, new CallbackTaskListener(callback,
						SwingUtilities.isEventDispatchThread()));
		// Returns as soon as the task is queued; results reach the caller only through the
		// callback.
		TaskExecutors.responseExecutor.submit(task);
	}

	/**
	 * Shared by both address-to-location forms, so synchronous and asynchronous requests are built
	 * identically; the map and list are stored by reference, not copied.
	 */
	private FindParams createParams(Map<String, String> addressFields,
			List<String> outFields, SpatialReference outSR) {
		FindParams params = new FindParams();
		params.baseParams = addressFields;
		params.outFields = outFields;
		params.outSR = outSR;
		return params;
	}

	/**
	 * Geocodes a list of addresses to locations.
	 * 
	 * @param addresses
	 *            List of addresses to geocode to their corresponding locations.
	 * @return The geocode results for the given addresses.
	 * @throws Exception
	 */
	public BatchGeocodeResult batchAddressToLocation(
			List<Map<String, String>> addresses) throws Exception {
		// Delegates with outSR null.
		return batchAddressToLocation(addresses, null);
	}

	/**
	 * Geocodes a list of addresses to locations in the spatial reference
	 * outSR.
	 * 
	 * @param addresses
	 *            List of addresses to geocode to their corresponding locations.
	 * @param outSR
	 *            Spatial reference of the output locations.
	 * @return The geocode results for the given addresses.
	 * @throws Exception
	 */
	public BatchGeocodeResult batchAddressToLocation(
			List<Map<String, String>> addresses, SpatialReference outSR)
			throws Exception {
		// Each map in addresses becomes one record of the batch request, in list order.
		BatchGeocodeParams batchParams = createBatchParams(addresses, outSR);
		return new BatchGeocodeTask(batchParams, url, credentials).execute();
	}

	/**
	 * Geocodes a list of addresses to locations.
	 * 
	 * @param addresses
	 *            List of addresses to geocode to their corresponding locations.
	 * @param callback
	 *            The callback used to marshal asynchronous requests.
	 */
	public void batchAddressToLocationAsync(
			List<Map<String, String>> addresses,
			CallbackListener<BatchGeocodeResult> callback) {
		// Delegates with outSR null, passing the callback through.
		batchAddressToLocationAsync(addresses, null, callback);
	}

	/**
	 * Geocodes a list of addresses to locations.
	 * 
	 * @param addresses
	 *            List of addresses to geocode to their corresponding locations.
	 * @param outSR
	 *            Spatial reference of the output locations.
	 * @param callback
	 *            The callback used to marshal asynchronous requests.
	 */
	public void batchAddressToLocationAsync(
			List<Map<String, String>> addresses, SpatialReference outSR,
			CallbackListener<BatchGeocodeResult> callback) {
		BatchGeocodeParams batchParams = createBatchParams(addresses, outSR);
		// As with the other async calls, the dispatch-thread flag is captured on the calling
		// thread before the task is queued.
		BatchGeocodeTask task = new BatchGeocodeTask(batchParams, url,
				credentials, new CallbackTaskListener(callback,
						SwingUtilities.isEventDispatchThread()));
		TaskExecutors.responseExecutor.submit(task);
	}

	/**
	 * Used by both batch forms; the address list is stored by reference.
	 */
	private BatchGeocodeParams createBatchParams(
			List<Map<String, String>> addresses, SpatialReference outSR) {
		BatchGeocodeParams params = new BatchGeocodeParams();
		params.records = addresses;
		params.outSR = outSR;
		return params;
	}

	/**
	 * Returns an address representing the location on the ground.
	 * 
	 * @param point
	 *            The location to generate an address for.
	 * 
	 * @param distance
	 *            A distance used to look for streets near the specified
	 *            location.
	 * @return An address representing the location on the ground.
	 * @throws Exception
	 */
	public LocatorReverseGeocodeResult locationToAddress(Point point,
			double distance) throws Exception {
		// Passes null for both inSR and outSR, so neither spatial reference is set on the request.
		return locationToAddress(point, distance, null, null);
	}

	/**
	 * Returns an address representing the location on the ground.
	 * Asynchronously.
	 * 
	 * @param point
	 *            The location to generate an address for.
	 * 
	 * @param distance
	 *            A distance used to look for streets near the specified
	 *            location.
	 * @param callback
	 *            The callback used to marshal asynchronous requests.
	 * @throws Exception
	 */
	public void locationToAddressAsync(Point point, double distance,
			CallbackListener<LocatorReverseGeocodeResult> callback)
			throws Exception {
		// Delegates with null inSR and outSR, passing the callback through.
		locationToAddressAsync(point, distance, null, null, callback);
	}

	/**
	 * Returns an address representing the location on the ground.
	 * 
	 * @param point
	 *            The location to generate an address for.
	 * @param distance
	 *            A distance used to look for streets near the specified
	 *            location.
	 * @param inSR
	 *            The spatial reference of the input location.
	 * @param outSR
	 *            The spatial reference of the returned address location.
	 * @return An address representing the location on the ground.
	 * @throws Exception
	 */
	public LocatorReverseGeocodeResult locationToAddress(Point point,
			double distance, SpatialReference inSR, SpatialReference outSR)
			throws Exception {
		// The same builder serves the synchronous and asynchronous reverse forms.
		ReverseGeocodeParams params = createReverseParams(point, distance,
				inSR, outSR);
		// Blocks until the reverse geocode task returns a single result or throws.
		return new ReverseGeocodeTask(params, url, credentials).execute();
	}

	/**
	 * Returns an address representing the location on the ground.
	 * Asynchronously.
	 * 
	 * @param point
	 *            The location to generate an address for.
	 * @param distance
	 *            A distance used to look for streets near the specified
	 *            location.
	 * @param inSR
	 *            The spatial reference of the input location.
	 * @param outSR
	 *            The spatial reference of the returned address location.
	 * @param callback
	 *            The callback used to marshal asynchronous requests.
	 * @throws Exception
	 */
	public void locationToAddressAsync(Point point, double distance,
			SpatialReference inSR, SpatialReference outSR,
			CallbackListener<LocatorReverseGeocodeResult> callback)
			throws Exception {
		ReverseGeocodeParams params = createReverseParams(point, distance,
				inSR, outSR);
		// The dispatch-thread flag is again read on the caller's thread, before the task is
		// queued.
		ReverseGeocodeTask task = new ReverseGeocodeTask(params, url,
				credentials, new CallbackTaskListener(callback,
						SwingUtilities.isEventDispatchThread()));
		TaskExecutors.responseExecutor.submit(task);
	}

	/**
	 * distance is stored exactly as given; zero or negative values are not checked here.
	 */
	private ReverseGeocodeParams createReverseParams(Point point,
			double distance, SpatialReference inSR, SpatialReference outSR) {
		ReverseGeocodeParams params = new ReverseGeocodeParams();
		params.location = point;
		params.distance = distance;
		params.inSR = inSR;
		params.outSR = outSR;
		return params;
	}

	public List<LocatorGeocodeResult> find(LocatorFindParameters findParams)
			throws Exception {
		// buildParams can throw InvalidParameterException when only one of distance and location
		// is set, so a bad parameter object fails before any request is made.
		FindParams params = findParams.buildParams();
		// Takes the URL through getUrl and passes the stored credentials as the task's third argument.
		return new FindGeocodeTask(params, getUrl(), credentials).execute();
	}

	public void findAsync(LocatorFindParameters findParams,
			CallbackListener<List<LocatorGeocodeResult>> callback) {
		// Because params are built here on the caller's thread, a parameter error is thrown to the
		// caller directly rather than delivered through the callback.
		FindParams params = findParams.buildParams();
		FindGeocodeTask task = new FindGeocodeTask(params, getUrl(), credentials,
				new CallbackTaskListener(callback, SwingUtilities
						.isEventDispatchThread()));
		// Returns as soon as the task is queued; the candidate list arrives through the callback.
		TaskExecutors.responseExecutor.submit(task);
	}
}
