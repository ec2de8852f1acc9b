package com.esri.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.esri.core.geometry.Envelope;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.Portal;
import com.esri.core.portal.WebMapLayer;

import stubserver.RestServer;

/**
 * Web maps of the stand-in portal (PortalService) loaded into a map: stubs/data/webmap-town.json,
 * whose base map and operational layers are services of the stand-in server.
 */
public class WebMapTest extends ServiceLayerTestBase {

	/** What a web map's listener was told. */
	static class Told implements OnWebMapLoadListener {
		final List<String> added = new ArrayList<String>();
		final List<Throwable> errors = new ArrayList<Throwable>();

		public synchronized MapLoadAction<UserCredentials> onWebMapLoadError(com.esri.core.portal.WebMap webMap, WebMapLayer webMapLayer, Layer mapLayer,
				Throwable exception, UserCredentials userCredentials) {
			errors.add(exception);
			return null;
		}

		public synchronized void onWebMapLayerAdd(com.esri.core.portal.WebMap webMap, WebMapLayer webMapLayer, Layer mapLayer, UserCredentials userCredentials) {
			added.add(webMapLayer.getTitle());
		}
	}

	/** The map takes its spatial reference from the web map's first layer. */
	@Override
	JMap createMap() {
		return new JMap();
	}

	/** Waits until the map holds the count of layers and each of them has finished initializing. */
	void waitForLayers(int count) throws Exception {
		for (int i = 0; i < 200; i++) {
			boolean done = map.getLayers().size() == count;
			for (Layer layer : map.getLayers()) {
				done &= layer.getStatus() != Layer.LayerStatus.UNINITIALIZED;
			}
			if (done) {
				break;
			}
			Thread.sleep(50);
		}
	}

	@Test
	public void aWebMapOfThePortalLoadsItsBaseMapAndOperationalLayersIntoTheMap() throws Exception {
		fixedHosts();
		Told told = new Told();
		// bob's own map, which only he can read
		UserCredentials bob = new UserCredentials();
		bob.setUserAccount("bob", "builder22");
		bob.setTokenServiceUrl(server.getBaseUrl() + "/sharing/rest/generateToken");
		WebMap webMap = new WebMap("wm3", new Portal(server.getBaseUrl(), bob), told);
		webMap.initializeMapAsync(map);
		waitForLayers(6);
		List<String> layers = new ArrayList<String>();
		for (Layer layer : map.getLayers()) {
			assertEquals(layer.getName(), Layer.LayerStatus.INITIALIZED, layer.getStatus());
			layers.add(layer.getClass().getSimpleName());
		}
		assertEquals(List.of("ArcGISTiledMapServiceLayer", "ArcGISImageServiceLayer", "WmsDynamicMapServiceLayer", "ArcGISFeatureLayer", "CSVLayer",
				"KMLLayer"), layers);
		assertEquals("Town", map.getLayers().get(0).getName());
		assertEquals("Schools", map.getLayers().get(3).getName());
		assertEquals("Town", webMap.getInfo().getTitle());
		assertEquals(1, webMap.getBookmarks().size());

		// the map shows the item's extent, and the layers their data
		Envelope extent = map.getExtent();
		assertTrue(String.valueOf(extent), extent.getXMin() <= 9.5 && extent.getXMax() >= 12.5 && extent.getYMin() <= 49.75 && extent.getYMax() >= 51.25);
		assertEquals(0.5f, map.getLayers().get(1).getOpacity(), 0);
		assertEquals(SCHOOL, colorAt(map, 10.7, 50.6, SCHOOL));
		assertEquals(new Color(255, 208, 0), colorAt(map, 11.5, 50.5, new Color(255, 208, 0)));
		ArcGISFeatureLayerTest.waitForGraphics((ArcGISFeatureLayer) map.getLayers().get(3), 6);
		assertTrue(told.errors.isEmpty());
		assertTrue(told.added.toString(), told.added.containsAll(List.of("Town", "Imagery", "Schools")));
	}

	@Test
	public void theAccountGivenToInitializeMapOpensTheUsersWebMap() throws Exception {
		fixedHosts();
		// a portal that knows only its token service, and bob's own map
		UserCredentials tokenService = new UserCredentials();
		tokenService.setTokenServiceUrl(server.getBaseUrl() + "/sharing/rest/generateToken");
		WebMap webMap = new WebMap("wm3", new Portal(server.getBaseUrl(), tokenService));
		webMap.initializeMap(map, "bob", "builder22");
		assertEquals("Town", webMap.getInfo().getTitle());
		waitForLayers(6);
	}

	@Test
	public void aLayerWhoseServiceRefusesTheCredentialsIsReportedToTheListener() throws Exception {
		// a stand-alone server (its data without the portal) with the secured service, and a portal
		// whose web map wm3 holds that service over the town's tiles
		Path standaloneData = Files.createTempDirectory("standalone"), portalData = Files.createTempDirectory("portal");
		for (File file : new File("stubs/data").listFiles(File::isFile)) {
			Files.copy(file.toPath(), portalData.resolve(file.getName()));
			if (!file.getName().equals("portal.json")) {
				Files.copy(file.toPath(), standaloneData.resolve(file.getName()));
			}
		}
		RestServer standalone = new RestServer(0, standaloneData.toFile());
		RestServer portal = new RestServer(0, portalData.toFile());
		try {
			String secure = standalone.getRestUrl() + "/services/Secure/MapServer";
			Files.write(portalData.resolve("webmap-town.json"), ("{\"baseMap\":{\"baseMapLayers\":[{\"url\":\"{server}/arcgis/rest/services/Town/MapServer\"}]},"
					+ "\"operationalLayers\":[{\"title\":\"Sites\",\"url\":\"" + secure + "\",\"visibility\":true,\"opacity\":1}]}").getBytes("UTF-8"));
			UserCredentials bob = new UserCredentials();
			bob.setUserAccount("bob", "builder22");
			bob.setTokenServiceUrl(portal.getBaseUrl() + "/sharing/rest/generateToken");
			UserCredentials wrong = new UserCredentials();
			wrong.setUserAccount("alice", "not-her-password");
			List<UserCredentials> offered = new ArrayList<UserCredentials>();
			// the listener offers a wrong password for the secured service, then skips the layer
			Told told = new Told() {
				@Override
				public synchronized MapLoadAction<UserCredentials> onWebMapLoadError(com.esri.core.portal.WebMap webMap, WebMapLayer webMapLayer,
						Layer mapLayer, Throwable exception, UserCredentials userCredentials) {
					super.onWebMapLoadError(webMap, webMapLayer, mapLayer, exception, userCredentials);
					offered.add(userCredentials);
					return errors.size() == 1 ? new MapLoadAction<UserCredentials>(MapLoadAction.Action.CONTINUE_OPEN_WITH_THE_PARAMETER, wrong)
							: new MapLoadAction<UserCredentials>(MapLoadAction.Action.CONTINUE_OPEN_AND_SKIP_CURRENT_LAYER, null);
				}
			};
			new WebMap("wm3", new Portal(portal.getBaseUrl(), bob), told).initializeMapAsync(map);
			waitForLayers(2);
			assertEquals(2, map.getLayers().size());
			assertEquals(Layer.LayerStatus.INITIALIZED, map.getLayers().get(0).getStatus());
			assertEquals(Layer.LayerStatus.ERRORED, map.getLayers().get(1).getStatus());
			// told first that the service refused the portal's token (bob's, which the portal's host gave
			// it), then that it refused the password offered
			assertTrue(told.errors.size() >= 2);
			assertTrue(String.valueOf(told.errors.get(0)), told.errors.get(0) instanceof EsriSecurityException);
			assertEquals("Invalid token.", told.errors.get(0).getMessage().trim());
			assertTrue(String.valueOf(told.errors.get(1)), told.errors.get(1).getMessage().contains("Invalid username or password"));
			assertEquals("alice", offered.get(1).getUserName());
		} finally {
			standalone.stop();
			portal.stop();
			for (Path folder : new Path[] { standaloneData, portalData }) {
				for (File file : folder.toFile().listFiles()) {
					file.delete();
				}
				Files.delete(folder);
			}
		}
	}

	@Test
	public void aWmsLayerWithNoVisibleSubLayersAndAFeatureLayerItemWithoutItsDefinitionAreBuilt() throws Exception {
		// bob's web map on a portal whose data holds it with a WMS layer that names no visible
		// sub-layers, and the schools under the item ms1, whose data defines no layer 0
		Path data = Files.createTempDirectory("portal");
		for (File file : new File("stubs/data").listFiles(File::isFile)) {
			Files.copy(file.toPath(), data.resolve(file.getName()));
		}
		Files.write(data.resolve("webmap-town.json"), ("{\"baseMap\":{\"baseMapLayers\":[{\"url\":\"{server}/arcgis/rest/services/Town/MapServer\"}]},"
				+ "\"operationalLayers\":[{\"title\":\"Town WMS\",\"type\":\"WMS\",\"url\":\"{server}/arcgis/services/Town/MapServer/WMSServer\","
				+ "\"version\":\"1.3.0\",\"visibility\":true,\"opacity\":1,\"extent\":[[10,50],[12,51]],\"spatialReferences\":[4326],\"layers\":[{\"name\":\"Schools\"}]},"
				+ "{\"title\":\"Schools\",\"url\":\"{server}/arcgis/rest/services/Town/FeatureServer/0\",\"itemId\":\"ms1\",\"visibility\":true,\"opacity\":1}]}")
				.getBytes("UTF-8"));
		RestServer portal = new RestServer(0, data.toFile());
		try {
			UserCredentials bob = new UserCredentials();
			bob.setUserAccount("bob", "builder22");
			bob.setTokenServiceUrl(portal.getBaseUrl() + "/sharing/rest/generateToken");
			new WebMap("wm3", new Portal(portal.getBaseUrl(), bob)).initializeMapAsync(map);
			waitForLayers(3);
			assertEquals(3, map.getLayers().size());
			for (Layer layer : map.getLayers()) {
				assertEquals(layer.getInitializationError(), Layer.LayerStatus.INITIALIZED, layer.getStatus());
			}
		} finally {
			portal.stop();
			for (File file : data.toFile().listFiles()) {
				file.delete();
			}
			Files.delete(data);
		}
	}
}
