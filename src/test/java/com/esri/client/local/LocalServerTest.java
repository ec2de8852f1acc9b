/*
 * Tests the LocalServer singleton and its local services and layers against a RestServer that
 * serves files under stubs/data. Before each test, setServerField uses reflection to write the
 * server address, the shutdown and services URLs and an INITIALIZED status into LocalServer, and a
 * listener is registered that records lifetime event IDs. After each test, the listener is
 * removed, every service still listed is stopped, and then the RestServer is stopped. LocalServer
 * is one shared instance, so this teardown keeps running services and listeners from carrying into
 * the next test. get reads JSON replies and waitFor polls asynchronous state.
 */
package com.esri.client.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.esri.map.Layer;

import stubserver.RestServer;

/**
 * The local server and its services. The stand-in server process refuses every licence, so only
 * the first test starts it; the others begin behind the licence check, with LocalServer put by
 * this test code into the state a successful start leaves, its address pointing at an in-process
 * stand-in server.
 */
public class LocalServerTest {

	/**
	 * The paths are made absolute, so expected strings such as the unknown-layer error can be
	 * built from these constants.
	 */
	static final String PARCELS = new File("stubs/data/local/Parcels.mpk").getAbsolutePath();
	static final String STREETS = new File("stubs/data/local/Streets.gcpk").getAbsolutePath();
	static final String BUFFER = new File("stubs/data/local/Buffer.gpk").getAbsolutePath();

	private RestServer server;
	private String rest;
	/**
	 * Copy-on-write lets the thread that fires events add to the list while the test thread reads
	 * it.
	 */
	private final List<Integer> lifetime = new CopyOnWriteArrayList<Integer>();
	private final ServerLifetimeListener lifetimeListener = new ServerLifetimeListener() {
		public void serverLifetimeInitialized(ServerLifetimeEvent event) {
			lifetime.add(event.getID());
		}

		public void serverLifetimeShutdown(ServerLifetimeEvent event) {
			lifetime.add(event.getID());
		}
	};

	/** Sets a field of LocalServer, as only a start of the server process would. */
	private static void setServerField(String name, Object value) throws Exception {
		// getDeclaredField finds only fields declared on LocalServer itself. Renaming one of them
		// throws NoSuchFieldException in setup, which fails every test.
		Field field = LocalServer.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(LocalServer.getInstance(), value);
	}

	@Before
	public void startBehindTheLicenceCheck() throws Exception {
		// Port 0 lets the system pick a free port; getRestUrl then gives the base that every URL
		// below is built from.
		server = new RestServer(0, new File("stubs/data"));
		rest = server.getRestUrl();
		setServerField("serverAddress", rest);
		setServerField("shutdownUrl", rest + "/admin/shutdown?f=json");
		setServerField("servicesUrl", rest + "/services");
		// With INITIALIZED set here, services start without initialize being called, so these
		// tests never reach the licence check.
		setServerField("status", LocalServerStatus.INITIALIZED);
		LocalServer.getInstance().addServerLifetimeListener(lifetimeListener);
	}

	@After
	public void stop() {
		LocalServer.getInstance().removeServerLifetimeListener(lifetimeListener);
		// Iterates over a copy, because stop removes the service from getServices, as the map
		// service test shows.
		for (LocalService service : new ArrayList<LocalService>(LocalServer.getInstance().getServices())) {
			service.stop();
		}
		server.stop();
	}

	private static String get(String url) throws Exception {
		// Appends ?f=json, so the URL passed in must not already carry a query string.
		try (InputStream in = new URL(url + "?f=json").openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 200 times, 50 ms apart (about 10 s), then asserts once more so that a
		// timeout fails the test instead of letting it continue.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void initializeEndsInTheLicenceRefusalWithItsMessageAndEvent() throws Exception {
		LocalServer local = LocalServer.getInstance();
		// Resetting the status to NOT_INITIALIZED makes initialize really start the server
		// process, which refuses the licence.
		setServerField("status", LocalServerStatus.NOT_INITIALIZED);
		final List<String> messages = new CopyOnWriteArrayList<String>();
		ServerMessageListener messageListener = new ServerMessageListener() {
			public void handleMessage(ServerMessageEvent event) {
				messages.add(event.getID() + " " + event.getMessage());
			}
		};
		local.addServerMessageListener(messageListener);
		try {
			assertEquals(LocalServerStatus.INITIALIZE_FAILED, local.initialize());
			assertEquals("LocalServer startup failed: Message : No license provided", local.getInitializationError());
			assertTrue(messages.contains(ServerMessageEvent.SERVERMESSAGE_INFO + " Message : No license provided"));
			assertTrue(messages.contains(ServerMessageEvent.SERVERMESSAGE_ERROR + " " + local.getInitializationError()));
			// A failed start still fires exactly one INITIALIZED lifetime event, and no shutdown
			// event.
			assertEquals(List.of(ServerLifetimeEvent.SERVERLIFETIME_INITIALIZED), lifetime);

			// a service started now fails with the server's message
			LocalMapService service = new LocalMapService(PARCELS);
			// While the server is in INITIALIZE_FAILED, a service start fails and takes the
			// server's initialization error as its own.
			assertEquals(LocalServiceStatus.STARTFAILED, service.start());
			assertEquals(local.getInitializationError(), service.getError());

			// and a retry ends the same way
			assertEquals(LocalServerStatus.INITIALIZE_FAILED, local.initialize());
		} finally {
			local.removeServerMessageListener(messageListener);
		}
	}

	@Test
	public void shutdownAsksTheServerToShutDownAndEndsTheLifetime() throws Exception {
		LocalMapService service = new LocalMapService(PARCELS);
		service.start();

		// Shutdown returns NOT_INITIALIZED, sends one SHUTDOWN event and clears the service list;
		// afterwards the service's URL answers "not found".
		assertEquals(LocalServerStatus.NOT_INITIALIZED, LocalServer.getInstance().shutdown());
		assertEquals(List.of(ServerLifetimeEvent.SERVERLIFETIME_SHUTDOWN), lifetime);
		assertTrue(LocalServer.getInstance().getServices().isEmpty());
		assertTrue(get(service.getUrlMapService()).contains("not found"));
	}

	@Test
	public void localMapServiceStartsListsItsLayersAndTablesAndStops() throws Exception {
		LocalMapService service = new LocalMapService(PARCELS);
		assertEquals(LocalServiceStatus.STARTED, service.start());
		// The map service URL is the services URL, then the package file name, then /MapServer.
		String url = rest + "/services/Parcels.mpk/MapServer";
		assertEquals(url, service.getUrlMapService());
		List<String> layers = new ArrayList<String>();
		for (LayerDetails layer : service.getMapLayers()) {
			layers.add(layer.getName() + (layer.isTable() ? " (table) " : " ") + layer.getUrl());
		}
		// Each layer URL is the service URL plus "/" and the layer index; the third entry, index
		// 2, is flagged as a table.
		assertEquals(List.of("Parcels " + url + "/0", "Roads " + url + "/1", "Owners (table) " + url + "/2"), layers);
		assertTrue(LocalServer.getInstance().getServices().contains(service));

		assertEquals(LocalServiceStatus.STOPPED, service.stop());
		assertFalse(LocalServer.getInstance().getServices().contains(service));
		assertTrue(get(url).contains("not found"));
	}

	@Test
	public void featureServiceStartedAgainListsEachLayerOnce() throws Exception {
		LocalFeatureService service = new LocalFeatureService(PARCELS);
		service.start();
		service.stop();
		// A start after a stop must list the three layers once, without keeping the layers from
		// the first start.
		assertEquals(LocalServiceStatus.STARTED, service.start());

		assertEquals(3, service.getMapLayers().size());
		assertEquals(3, service.getFeatureLayers().size());
	}

	@Test
	public void startOfARunningServiceLeavesItRunning() throws Exception {
		LocalMapService service = new LocalMapService(PARCELS);
		service.start();

		assertEquals(LocalServiceStatus.STARTED, service.start());
		assertEquals(null, service.getError());
		assertTrue(LocalServer.getInstance().getServices().contains(service));
	}

	@Test
	public void startThatSucceedsAfterAFailedOneHasNoError() throws Exception {
		// The package holds no "Rivers" locator, so the first start fails. After setLocatorName,
		// the same object starts and its earlier error is cleared.
		LocalGeocodeService geocode = new LocalGeocodeService(STREETS, "Rivers");
		assertEquals(LocalServiceStatus.STARTFAILED, geocode.start());
		geocode.setLocatorName("Streets");

		assertEquals(LocalServiceStatus.STARTED, geocode.start());
		assertEquals(null, geocode.getError());
	}

	@Test
	public void serviceBeingStoppedIsStoppingAndTakesNoNewLayer() throws Exception {
		LocalMapService service = new LocalMapService(PARCELS);
		service.start();
		// the delete request goes to a socket that answers only after the checks
		try (ServerSocket held = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Only requests made after this line go to the held socket; the service's own URL was
			// fixed when it started.
			setServerField("serverAddress", "http://localhost:" + held.getLocalPort() + "/arcgis/rest");
			service.stopAsync();
			try (Socket request = held.accept()) {
				assertEquals(LocalServiceStatus.STOPPING, service.getStatus());
				ArcGISLocalDynamicMapServiceLayer layer = new ArcGISLocalDynamicMapServiceLayer(PARCELS);
				layer.initializeAsync();
				waitFor(() -> layer.getStatus() == Layer.LayerStatus.ERRORED);
				// A layer on a package whose service is stopping fails at once; it does not reuse
				// that service.
				assertEquals("Failed to create layer as the service with the same path is already stopping.", layer.getInitializationError());
			}
		}
		waitFor(() -> service.getStatus() == LocalServiceStatus.STOPPED);
	}

	@Test
	public void serviceTheServerRefusesFailsWithItsErrorAndEvent() throws Exception {
		// a geocode package holds no map service
		LocalMapService service = new LocalMapService(STREETS);
		// The start-complete listener counts the latch down, and await gives up after 10 s.
		final CountDownLatch done = new CountDownLatch(1);
		service.addLocalServiceStartCompleteListener(event -> done.countDown());
		service.startAsync();

		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals(LocalServiceStatus.STARTFAILED, service.getStatus());
		// The server's message appears in square brackets after the package file name.
		assertEquals("Unable to create service Streets.gcpk: [Package Streets.gcpk holds no MapServer]", service.getError());
		assertFalse(LocalServer.getInstance().getServices().contains(service));

		// A feature service on the same package is refused with the same message.
		LocalFeatureService features = new LocalFeatureService(STREETS);
		assertEquals(LocalServiceStatus.STARTFAILED, features.start());
		assertEquals(service.getError(), features.getError());
	}

	@Test
	public void geocodeAndGeoprocessingServicesStartFromTheirPackages() throws Exception {
		LocalGeocodeService geocode = new LocalGeocodeService(STREETS, "Streets");
		assertEquals(LocalServiceStatus.STARTED, geocode.start());
		// A geocode service's name joins the package file name and the locator name.
		assertEquals(rest + "/services/Streets.gcpkStreets/GeocodeServer", geocode.getUrlGeocodeService());

		LocalGeoprocessingService gp = new LocalGeoprocessingService(BUFFER);
		gp.setServiceType(GPServiceType.EXECUTE);
		assertEquals(LocalServiceStatus.STARTED, gp.start());
		assertEquals(rest + "/services/Buffer.gpk/GPServer", gp.getUrlGeoprocessingService());
		// The EXECUTE type shows up in the service JSON as synchronous execution.
		assertTrue(get(gp.getUrlGeoprocessingService()).contains("esriExecutionTypeSynchronous"));

		// more services of the same package each get a name of their own
		LocalGeoprocessingService second = new LocalGeoprocessingService(BUFFER), third = new LocalGeoprocessingService(BUFFER);
		assertEquals(LocalServiceStatus.STARTED, second.start());
		assertEquals(LocalServiceStatus.STARTED, third.start());
		assertEquals(3, new java.util.HashSet<String>(List.of(gp.getUrlGeoprocessingService(), second.getUrlGeoprocessingService(),
				third.getUrlGeoprocessingService())).size());
	}

	@Test
	public void dynamicWorkspacesGoWithTheCreateAndAreLockedWhileTheServiceRuns() throws Exception {
		LocalMapService service = new LocalMapService(PARCELS);
		// The workspace is added before start so that it goes out with the create request. While
		// the service runs, both the workspace and the list reject changes with
		// UnsupportedOperationException.
		WorkspaceInfo shapes = WorkspaceInfo.CreateShapefileFolderConnection("shapes", "stubs/data");
		service.getDynamicWorkspaces().add(shapes);
		service.setEnableDynamicLayers(true);
		assertEquals(LocalServiceStatus.STARTED, service.start());
		assertTrue(get(service.getUrlMapService()).contains("\"supportsDynamicLayers\":true"));

		try {
			shapes.setConnectionString("DATABASE=stubs");
			fail("a submitted workspace must be locked");
		} catch (UnsupportedOperationException expected) {
		}
		try {
			service.getDynamicWorkspaces().add(WorkspaceInfo.CreateRasterFolderConnection("rasters", "stubs/data"));
			fail("the workspaces of a running service must not change");
		} catch (UnsupportedOperationException expected) {
		}
	}

	@Test
	public void localDynamicLayersTakeTheServiceUrlAndShareTheService() throws Exception {
		// the dynamic layer's native layer belongs to the map layers' engine stand-in, not made here
		ArcGISLocalDynamicMapServiceLayer first = new ArcGISLocalDynamicMapServiceLayer(PARCELS) {
			protected void createNativeLayer() {
			}
		};
		first.initializeAsync();
		waitFor(() -> first.getUrl() != null);
		assertEquals(rest + "/services/Parcels.mpk/MapServer", first.getUrl());

		ArcGISLocalDynamicMapServiceLayer second = new ArcGISLocalDynamicMapServiceLayer(PARCELS) {
			protected void createNativeLayer() {
			}
		};
		second.initializeAsync();
		waitFor(() -> second.getUrl() != null);
		// assertSame shows that the second layer reuses the first layer's LocalService and does
		// not start another.
		assertSame(first.getSource(), second.getSource());
	}

	@Test
	public void localFeatureLayerResolvesItsLayerByName() throws Exception {
		// The name "roads" finds the layer "Roads" at index 1, so the lookup ignores case.
		ArcGISLocalFeatureLayer layer = new ArcGISLocalFeatureLayer(PARCELS, "roads", true);
		layer.initializeAsync();
		waitFor(() -> layer.getUrl() != null);

		assertEquals(rest + "/services/Parcels.mpk/FeatureServer/1", layer.getUrl());
		assertEquals(3, ((LocalFeatureService) layer.getSource()).getFeatureLayers().size());
	}

	@Test
	public void localFeatureLayerWithAnUnknownLayerNameFails() throws Exception {
		ArcGISLocalFeatureLayer layer = new ArcGISLocalFeatureLayer(PARCELS, "Rivers");
		layer.initializeAsync();
		waitFor(() -> layer.getStatus() == Layer.LayerStatus.ERRORED);

		// The error names the absolute package path, and the layer's URL stays null.
		assertEquals("Layer Rivers does not exist in " + PARCELS, layer.getInitializationError());
		assertEquals(null, layer.getUrl());
	}
}
