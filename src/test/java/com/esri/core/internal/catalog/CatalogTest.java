/*
 * Exercises the portal catalog client against a local REST server that serves files from
 * stubs/data. Tests sign in, read the user's groups and folder contents, page through searches
 * with ResultCursor, and fetch items and web maps through static calls that report to a
 * CallbackListener. into() passes those callbacks to a CompletableFuture, so get() waits for the
 * result or rethrows the error inside an ExecutionException. One server serves every test and
 * stops after the last one.
 */
package com.esri.core.internal.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.esri.core.io.EsriSecurityException;
import com.esri.core.map.CallbackListener;
import com.esri.core.portal.WebMap;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubserver.RestServer;

public class CatalogTest {

	static RestServer server;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0, with tests reading the real address from getBaseUrl.
		server = new RestServer(0, new File("stubs/data"));
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	static List<String> ids(List<Item> items) {
		// Keeps the items' order, so comparing against a list checks the order as well.
		List<String> ids = new ArrayList<String>();
		for (Item item : items) {
			ids.add(item.getId());
		}
		return ids;
	}

	static <T> CallbackListener<T> into(final CompletableFuture<T> future) {
		return new CallbackListener<T>() {
			@Override
			public void onCallback(T result) {
				// A CompletableFuture takes only its first completion, so any later callback or
				// error is ignored.
				future.complete(result);
			}

			@Override
			public void onError(Throwable e) {
				future.completeExceptionally(e);
			}
		};
	}

	@Test
	public void signedInUserReadsContentsGroupsAndSearchesItemsGroupsUsersAndFeaturedMaps() throws Exception {
		Catalog catalog = new Catalog(new URL(server.getBaseUrl()));
		catalog.signIn("alice", "wonderland1");

		User user = catalog.getSignedInUser();
		assertEquals("alice", user.getUserName());
		Group group = catalog.getMyGroups().get(0);
		assertEquals("City Planning", group.getTitle());
		// assertSame requires the group's owner to be the same User object as the signed-in user,
		// not an equal copy.
		assertSame(user, group.getOwner());
		assertEquals(2, group.getMembers().size());

		List<Folder> folders = catalog.getMyContents();
		// The first folder holds the root items in order; named folders follow it.
		assertEquals(List.of("wm1", "ms1"), ids(folders.get(0).getItems()));
		assertTrue(folders.get(0).getItems().get(0).getThumbnail().length > 0);
		assertEquals("Projects", folders.get(1).getFolderName());
		assertEquals(List.of("wm2"), ids(folders.get(1).getItems()));

		// A null query filtered to web maps and sorted by title ascending finds two, returned in
		// title order until hasMoreElements turns false.
		ResultCursor<Item> maps = catalog.searchItems(null, Item.ItemType.WEB_MAP, Item.SortField.TITLE, SortOrder.ASCENDING);
		assertEquals(2, maps.getCount());
		assertEquals("Field Notes", maps.nextElement().getTitle());
		assertEquals("Parcels and Hydrants", maps.nextElement().getTitle());
		assertFalse(maps.hasMoreElements());

		assertEquals("g1", catalog.searchGroups("planning", Group.SortField.TITLE, null).nextElement().getId());
		assertEquals("bob", catalog.searchUsers("builder", User.SortField.USERNAME, null).nextElement().getUserName());
		assertEquals(List.of("wm1"), ids(catalog.searchFeaturedMaps(Item.ItemType.WEB_MAP).getElements(0, 0)));
		// A featured search for a type with no matches reports 0 available rather than failing.
		assertEquals(0, catalog.searchFeaturedMaps(Item.ItemType.FEATURE_COLLECTION).available());
	}

	@Test
	public void signingInAsAnotherUserAfterSignOutReadsThatUser() throws Exception {
		Catalog catalog = new Catalog(new URL(server.getBaseUrl()));
		catalog.signIn("alice", "wonderland1");
		assertEquals("alice", catalog.getSignedInUser().getUserName());
		// After signOut the next signIn must read the new user, not the one from the earlier
		// session.
		catalog.signOut();
		catalog.signIn("bob", "builder22");
		assertEquals("bob", catalog.getSignedInUser().getUserName());
	}

	@Test
	public void getElementsUpToTheCountReturnsEveryResult() throws Exception {
		ResultCursor<Item> items = new Catalog(new URL(server.getBaseUrl())).searchItems("parcels", null, null, null);
		// Asking for as many elements as getCount reports must return both matches.
		assertEquals(2, items.getElements(0, items.getCount()).size());
	}

	@Test
	public void readsAnItemItsWebMapAndTheWebMapsOfTheContentServer() throws Exception {
		String contentServer = server.getBaseUrl() + "/sharing";
		CompletableFuture<Item> item = new CompletableFuture<Item>();
		// The static calls take the content server URL ending in /sharing and an item id; null
		// user and password read a public item.
		Catalog.getItem(contentServer, "wm1", null, null, into(item));
		assertEquals("Parcels and Hydrants", item.get().getTitle());

		CompletableFuture<WebMap> map = new CompletableFuture<WebMap>();
		Catalog.getWebMap(contentServer, "wm1", null, null, into(map));
		assertEquals("Streets", map.get().getBaseMap().getTitle());
		assertEquals(2, map.get().getOperationalLayers().size());

		List<Folder> folders = new Catalog(new URL(contentServer)).getWebMapsFromContentServer();
		assertEquals(1, folders.size());
		assertEquals(List.of("wm1"), ids(folders.get(0).getItems()));
	}

	@Test
	public void readsAPrivateWebMapWithTheOwnersPasswordByHttpAuthentication() throws Exception {
		String contentServer = server.getBaseUrl() + "/sharing";
		CompletableFuture<WebMap> map = new CompletableFuture<WebMap>();
		// A private map opens with its owner's password, sent as HTTP authentication.
		Catalog.getWebMap(contentServer, "wm3", "bob", "builder22", into(map));
		assertEquals("Town", map.get().getBaseMap().getTitle());
		assertEquals(5, map.get().getOperationalLayers().size());

		CompletableFuture<Item> refused = new CompletableFuture<Item>();
		Catalog.getItem(contentServer, "wm3", "bob", "wrong", into(refused));
		// A wrong password ends the future with a security exception whose code is
		// AUTHENTICATION_FAILED, wrapped in ExecutionException by get().
		ExecutionException e = assertThrows(ExecutionException.class, refused::get);
		assertEquals(EsriSecurityException.AUTHENTICATION_FAILED, ((EsriSecurityException) e.getCause()).getCode());
	}
}
