/*
 * Tests the portal client against a local REST server: connecting, reading portal, user, group and
 * item details, searching with paging and organization limits, access to private items, and
 * loading web maps by id, item or viewer URL. signedIn builds a Portal with a user account and an
 * explicit token service URL, while several tests use a Portal without credentials to check
 * anonymous access. Listener-based calls are made blocking by completing a CompletableFuture from
 * the listener and waiting on it for up to 10 seconds. One server is started for the class and
 * stopped after all tests.
 */
package com.esri.core.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubserver.RestServer;

public class PortalTest {

	static RestServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = new RestServer(0, new File("stubs/data"));
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	/** The portal as alice; the token service is named, as the portal's own is asked for by https. */
	static Portal signedIn() {
		return signedIn("alice", "wonderland1");
	}

	/**
	 * Each call makes new credentials and a new Portal, so tests do not share one credentials
	 * object.
	 */
	static Portal signedIn(String user, String password) {
		UserCredentials credentials = new UserCredentials();
		credentials.setUserAccount(user, password);
		credentials.setTokenServiceUrl(server.getBaseUrl() + "/sharing/rest/generateToken");
		return new Portal(server.getBaseUrl(), credentials);
	}

	/**
	 * Ids are collected in result order, so the list assertions also check ordering.
	 */
	static List<String> ids(List<PortalItem> items) {
		List<String> ids = new ArrayList<String>();
		for (PortalItem item : items) {
			ids.add(item.getItemId());
		}
		return ids;
	}

	@Test
	public void connectsAndReadsThePortalTheUserAndTheUsersContent() throws Exception {
		Portal portal = signedIn();
		// A version of exactly 1.6.2 must not count as earlier than 1.6.2.
		assertEquals("1.6.2", portal.fetchVersion());
		assertEquals(server.getBaseUrl() + "/sharing/rest", portal.findSharingUrl());
		assertFalse(portal.isPreVersion162());

		PortalInfo info = portal.fetchPortalInfo();
		assertEquals("org1", info.getOrganizationId());
		assertEquals("Stand-in Portal", info.getPortalName());
		assertEquals("Streets", info.getDefaultBaseMap().getTitle());
		// Thumbnails are checked only for holding some bytes.
		assertTrue(info.fetchPortalThumbnail().length > 0);

		PortalUser user = portal.fetchUser();
		assertEquals("Alice Liddell", user.getFullName());
		assertEquals(PortalUserRole.ORG_ADMIN, user.getRole());
		assertEquals("City Planning", user.getGroups().get(0).getTitle());
		assertTrue(user.fetchThumbnail().length > 0);
		// another user, named, in both forms
		assertEquals("Bob Builder", PortalUser.newInstance(portal, "bob").getFullName());
		// onCallback completes the future and onError fails it, so get either returns the user,
		// throws an ExecutionException wrapping the error, or times out after 10 seconds.
		final CompletableFuture<PortalUser> bob = new CompletableFuture<PortalUser>();
		PortalUser.newInstance(portal, "bob", new PortalListener<PortalUser>() {
			public void onCallback(PortalUser result) {
				bob.complete(result);
			}

			public void onError(Throwable e) {
				bob.completeExceptionally(e);
			}
		});
		assertEquals("Bob Builder", bob.get(10, TimeUnit.SECONDS).getFullName());

		PortalUserContent root = user.fetchContent();
		// fetchContent gives only the root folder's items; the item in folder f1 appears only
		// through fetchContentInFolder.
		assertEquals(List.of("wm1", "ms1"), ids(root.getItems()));
		assertEquals("Projects", root.getFolders().get(0).getTitle());
		assertEquals(List.of("wm2"), ids(user.fetchContentInFolder("f1").getItems()));
	}

	@Test
	public void accountNamingNoTokenServiceFindsTheSharingUrlAndThePortalsTokenService() throws Exception {
		UserCredentials credentials = new UserCredentials();
		credentials.setUserAccount("alice", "wonderland1");
		// by another host name, so that no token service the other tests used is known for it
		String url = server.getBaseUrl().replace("127.0.0.1", "localhost");
		Portal portal = new Portal(url, credentials);
		assertEquals(url + "/sharing/rest", portal.findSharingUrl());
		assertFalse(portal.isPreVersion162());
		// The discovered token service URL is expected to be stored on the portal's credentials.
		assertTrue(portal.getCredentials().getTokenServiceUrl().endsWith("/sharing/rest/generateToken"));
	}

	@Test
	public void searchesItemsAndGroupsAndReadsAnItemAndAGroup() throws Exception {
		Portal portal = signedIn();
		PortalQueryParams webMaps = new PortalQueryParams().setQuery(PortalItemType.WEBMAP, null, null);
		assertEquals(List.of("wm1", "wm2"), ids(portal.findItems(webMaps).getResults()));

		PortalGroup group = portal.findGroups(new PortalQueryParams().setQueryForGroups("alice", "City Planning"))
				.getResults().get(0);
		// A true return comes with the group's member list filled in.
		assertTrue(group.fetchAndUpdateMembership());
		assertEquals(List.of("alice", "bob"), group.getUsers());
		assertTrue(group.fetchThumbnail().length > 0);
		assertEquals(List.of("wm1", "app1"),
				ids(portal.findItems(new PortalQueryParams().setQueryForItemsInGroup(group.getGroupId())).getResults()));

		PortalItem item = portal.findItems(new PortalQueryParams().setQueryForItemWithId("wm1")).getResults().get(0);
		assertEquals("Parcels and Hydrants", item.getTitle());
		assertEquals(-122.5, item.getExtent().getXMin(), 0);
		// fetchData returns a stream that is read whole and decoded as UTF-8 to find the web map's
		// operationalLayers key.
		assertTrue(new String(item.fetchData().readAllBytes(), "UTF-8").contains("operationalLayers"));
		assertEquals("Thanks, parcels follow next week.", item.fetchComments().get(1).getComment());
		assertEquals(List.of("ms1", "fs1"), ids(item.getRelatedItems(PortalRelationshipType.MAP2SERVICE, null)));
		// REVERSE asks for items that point at this one, giving fi1 rather than the services the
		// map uses.
		assertEquals(List.of("fi1"), ids(item.getRelatedItems(PortalRelationshipType.FEATUREDITEMS2ITEM,
				PortalRelationshipDirection.REVERSE)));
		assertTrue(item.fetchThumbnail().length > 0);
	}

	@Test
	public void pagesThroughResultsToTheEndAndFindsNothingForAQueryNoItemMatches() throws Exception {
		Portal portal = new Portal(server.getBaseUrl(), null);
		// A page size of 2 over 3 matches: the first page holds 2 items, its next parameters fetch
		// the last one, and the last page has no next parameters.
		PortalQueryResultSet<PortalItem> first = portal.findItems(new PortalQueryParams("", 2));
		assertEquals(3, first.getTotalResults());
		assertEquals(List.of("wm1", "ms1"), ids(first.getResults()));
		PortalQueryResultSet<PortalItem> second = portal.findItems(first.getNextQueryParams());
		assertEquals(List.of("fs1"), ids(second.getResults()));
		assertNull(second.getNextQueryParams());

		// A query that matches nothing gives a total of 0 and an empty list rather than null.
		PortalQueryResultSet<PortalItem> none = portal.findItems(new PortalQueryParams("title:\"No such map\""));
		assertEquals(0, none.getTotalResults());
		assertTrue(none.getResults().isEmpty());
	}

	@Test
	public void privateItemIsRefusedWithoutATokenAndReadWithOne() throws Exception {
		try {
			// Without a token the private item is refused; the owner's signed-in portal reads it,
			// and a different account is refused on permissions.
			PortalItem.fetchItem(new Portal(server.getBaseUrl(), null), "wm2");
			fail("a private item was read without a token");
		} catch (EsriSecurityException e) {
			assertTrue(e.getMessage().contains("Token Required"));
		}
		assertEquals("Field Notes", PortalItem.fetchItem(signedIn(), "wm2").getTitle());
		try {
			PortalItem.fetchItem(signedIn("bob", "builder22"), "wm2");
			fail("another user's private item was read");
		} catch (EsriSecurityException e) {
			assertTrue(e.getMessage().contains("permissions"));
		}
	}

	@Test
	public void searchIsLimitedToThePortalsOrganizationWhenPublicSearchIsOff() throws Exception {
		Portal portal = new Portal(server.getBaseUrl(), null);
		PortalQueryParams everyone = new PortalQueryParams("access:public");
		assertEquals(List.of("wm1", "ms1", "fs1", "fi1"), ids(portal.findItems(everyone).getResults()));
		// The same query object with public search turned off drops fi1, which lies outside the
		// portal's organization.
		everyone.setCanSearchPublic(false);
		assertEquals(List.of("wm1", "ms1", "fs1"), ids(portal.findItems(everyone).getResults()));
	}

	@Test
	public void readsAWebMapByIdWithItsLayersPopupsBookmarksAndTasks() throws Exception {
		WebMap map = WebMap.newInstance("wm1", new Portal(server.getBaseUrl(), null));
		assertEquals("Streets", map.getBaseMap().getTitle());
		assertEquals(server.getBaseUrl() + "/arcgis/rest/services/Streets/MapServer",
				map.getBaseMap().getBaseMapLayers().get(0).getUrl());
		assertEquals("Downtown", map.getBookmarks().get(0).getName());
		assertEquals("Parcels by owner", map.getPredefinedQueries().get(0).getName());

		// no top-level "layers": each layer's sub-layers come from its item, fetched by id
		WebMapLayer parcels = map.getOperationalLayers().get(0);
		assertEquals(0.75f, parcels.getOpacity(), 0);
		assertEquals(2, parcels.getLayers().size());
		// The first sub-layer's popup URL is the layer URL with /0 appended.
		assertEquals(parcels.getUrl() + "/0", parcels.getLayers().get(0).getWebMapPopupInfo().getLayerUrl());
		assertFalse(parcels.getLayers().get(0).isShowLegend());
		WebMapLayer hydrants = map.getOperationalLayers().get(1);
		assertEquals("Active hydrant {ID}", hydrants.getWebMapPopupInfo().getPopupInfo().getTitle());
		assertTrue(hydrants.getLayerDefinitionOverride().contains("STATUS = 'active'"));
	}

	@Test
	public void readsAWebMapWithAFeatureCollectionFromAnItemAndAWebMapFromAUrl() throws Exception {
		WebMap map = WebMap.newInstance(PortalItem.fetchItem(signedIn(), "wm2"));
		WebMapLayer notes = map.getOperationalLayers().get(0);
		// A feature collection layer carries its graphics inline, so they are read from the item
		// without a service.
		assertTrue(notes.isFeatureCollection());
		WebMapSubLayer layer = notes.getFeatureCollection().getLayers().get(0);
		assertEquals(2, layer.getFeatureSet().getGraphics().length);
		assertEquals("New crossing", layer.getFeatureSet().getGraphics()[1].getAttributeValue("NOTE"));
		assertEquals("{NOTE}", layer.getWebMapPopupInfo().getPopupInfo().getTitle());

		final CompletableFuture<WebMap> loaded = new CompletableFuture<WebMap>();
		// The web map id is taken from the webmap query parameter of the viewer URL, and the
		// loaded map arrives through the listener.
		WebMap.newInstance(new URL(server.getBaseUrl() + "/home/webmap/viewer.html?webmap=wm1"), null, null,
				new CallbackListener<WebMap>() {
					@Override
					public void onCallback(WebMap webMap) {
						loaded.complete(webMap);
					}

					@Override
					public void onError(Throwable e) {
						loaded.completeExceptionally(e);
					}
				});
		assertEquals("Parcels and Hydrants", loaded.get(10, TimeUnit.SECONDS).getInfo().getTitle());
		// The second get returns the value already held by the completed future.
		assertEquals(2, loaded.get().getOperationalLayers().get(0).getLayers().size());
	}
}
