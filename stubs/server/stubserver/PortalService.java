/*
 * Stand-in for a portal's sharing REST API, served under /sharing/rest, /sharing and (as a content
 * server) the root: the portal's description, users, folders, groups and items with their data,
 * comments, relationships and thumbnails, answered from stubs/data/portal.json and the data files
 * it names. Searches are computed from the query text; what a caller sees follows the access of
 * items and groups and the user of the request's token (tokens come from TokenService).
 */
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;

/**
 * The portal endpoints of the {@link RestServer}.
 */
public class PortalService {

	private static final String SHARING = "(?:/sharing(?:/rest)?)?";
	/** A query term: NOT or +/- in front, an optional field, and a word, "phrase", [range] or (list). */
	private static final Pattern TERM = Pattern
			.compile("(NOT\\s+|[+-])?(?:(\\w+):\\s*)?(\"[^\"]*\"|\\[[^\\]]*\\]|\\([^)]*\\)|[^\\s()]+)");
	/** Keys of the data that are the stand-in's own and not part of a reply. */
	private static final List<String> INTERNAL = List.of("groups", "data", "folder", "admins", "users");
	/** Fields a query word without a field is looked for in. */
	private static final List<String> TEXT = List.of("title", "snippet", "description", "tags", "type", "name",
			"fullName", "username");

	private final RestServer server;

	PortalService(RestServer server) {
		this.server = server;
		server.route("/sharing/rest", (request, path) -> Map.of("currentVersion", "1.6.2"));
		server.route(SHARING + "/generateToken", (request, path) -> server.tokens.generateToken(request));
		server.route(SHARING + "/(?:portals|accounts)/self", (request, path) -> self());
		server.route(SHARING + "/(?:(?:portals|accounts)/self/resources|info)/.+", (request, path) -> image());
		server.route(SHARING + "/community/users", (request, path) -> page(request, users(request)));
		server.route(SHARING + "/community/users/([^/]+)", (request, path) -> user(request, path.group(1)));
		server.route(SHARING + "/community/users/([^/]+)/info/.+", (request, path) -> {
			profile(path.group(1));
			return image();
		});
		server.route(SHARING + "/community/groups", (request, path) -> page(request, groups(request)));
		server.route(SHARING + "/community/groups/([^/]+)/users", (request, path) -> members(request, path.group(1)));
		server.route(SHARING + "/community/groups/([^/]+)/info/.+", (request, path) -> {
			group(request, path.group(1));
			return image();
		});
		server.route(SHARING + "/content/users/([^/]+)(?:/([^/]+))?",
				(request, path) -> content(request, path.group(1), path.group(2)));
		server.route(SHARING + "/search", (request, path) -> page(request, items(request)));
		server.route(SHARING + "/content/items/([^/]+)", (request, path) -> reply(item(request, path.group(1))));
		server.route(SHARING + "/content/items/([^/]+)/data", (request, path) -> data(request, path.group(1)));
		server.route(SHARING + "/content/items/([^/]+)/comments", (request, path) -> comments(request, path.group(1)));
		server.route(SHARING + "/content/items/([^/]+)/relatedItems", (request, path) -> related(request, path.group(1)));
		server.route(SHARING + "/content/items/([^/]+)/info/.+", (request, path) -> {
			item(request, path.group(1));
			return image();
		});
		server.route(SHARING + "/content/allItems", (request, path) -> allItems(request));
	}

	private JsonNode portal() throws IOException {
		return server.data("portal.json");
	}

	/** The portal's description, {server} replaced by the base URL. */
	private JsonNode self() throws IOException {
		return RestServer.MAPPER.readTree(RestServer.MAPPER.writeValueAsString(portal().get("self")).replace("{server}",
				server.getBaseUrl()));
	}

	/** A blank PNG: the stand-in's thumbnails. */
	private static Object image() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", out);
		return new MapServiceImages.Bytes(out.toByteArray(), "image/png", null);
	}

	private JsonNode profile(String name) throws IOException {
		JsonNode profile = portal().path("users").get(name);
		if (profile == null) {
			throw new RestServer.RestError(400, "User not found", name);
		}
		ObjectNode user = RestServer.MAPPER.createObjectNode();
		user.put("username", name);
		user.putAll((ObjectNode) profile);
		return user;
	}

	private String orgOf(String name) throws IOException {
		return portal().path("users").path(name).path("orgId").getTextValue();
	}

	private boolean isMember(JsonNode group, String name) {
		for (JsonNode member : group.path("users")) {
			if (member.asText().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/** A group: public ones for all, organization ones for the owner's organization, others for members. */
	private boolean canSee(JsonNode group, String name) throws IOException {
		String access = group.path("access").asText();
		return "public".equals(access) || name != null && (isMember(group, name)
				|| "org".equals(access) && orgOf(name) != null && orgOf(name).equals(orgOf(group.path("owner").asText())));
	}

	/** An item: public ones for all, the owner's for the owner, others by organization or group. */
	private boolean canSeeItem(JsonNode item, String name) throws IOException {
		String access = item.path("access").asText();
		if ("public".equals(access)) {
			return true;
		}
		if (name == null) {
			return false;
		}
		if (name.equals(item.path("owner").asText())) {
			return true;
		}
		if ("org".equals(access) && orgOf(name) != null && orgOf(name).equals(orgOf(item.path("owner").asText()))) {
			return true;
		}
		if (!"private".equals(access)) {
			for (JsonNode id : item.path("groups")) {
				JsonNode group = find(portal().path("groups"), id.asText());
				if (group != null && isMember(group, name)) {
					return true;
				}
			}
		}
		return false;
	}

	private static JsonNode find(JsonNode records, String id) {
		for (JsonNode record : records) {
			if (record.path("id").asText().equals(id)) {
				return record;
			}
		}
		return null;
	}

	/** Refuses a caller: without a token as "Token Required", with one as not permitted. */
	private static RestServer.RestError refused(String name) {
		return name == null ? new RestServer.RestError(TokenService.TOKEN_REQUIRED, "Token Required")
				: new RestServer.RestError(403, "You do not have permissions to access this resource or perform this operation.");
	}

	/** A record as replied: without the stand-in's own keys, {server} replaced by the base URL. */
	private JsonNode reply(JsonNode record) throws IOException {
		ObjectNode copy = RestServer.MAPPER.createObjectNode();
		Iterator<Map.Entry<String, JsonNode>> fields = record.getFields();
		while (fields.hasNext()) {
			Map.Entry<String, JsonNode> field = fields.next();
			if (!INTERNAL.contains(field.getKey())) {
				copy.put(field.getKey(), field.getValue());
			}
		}
		return RestServer.MAPPER.readTree(RestServer.MAPPER.writeValueAsString(copy).replace("{server}", server.getBaseUrl()));
	}

	private List<JsonNode> replies(List<JsonNode> records) throws IOException {
		List<JsonNode> list = new ArrayList<JsonNode>();
		for (JsonNode record : records) {
			list.add(reply(record));
		}
		return list;
	}

	private Object user(RestServer.Request request, String name) throws IOException {
		ObjectNode user = (ObjectNode) profile(name);
		if (name.equals(server.tokens.user(request))) {
			List<JsonNode> groups = new ArrayList<JsonNode>();
			for (JsonNode group : portal().path("groups")) {
				if (isMember(group, name)) {
					groups.add(reply(group));
				}
			}
			user.put("groups", RestServer.MAPPER.valueToTree(groups));
		}
		return user;
	}

	private List<JsonNode> users(RestServer.Request request) throws IOException {
		List<JsonNode> users = new ArrayList<JsonNode>();
		Iterator<String> names = portal().path("users").getFieldNames();
		while (names.hasNext()) {
			JsonNode user = profile(names.next());
			if (matches(request.params.get("q"), user)) {
				users.add(user);
			}
		}
		return users;
	}

	private JsonNode group(RestServer.Request request, String id) throws IOException {
		JsonNode group = find(portal().path("groups"), id);
		if (group == null) {
			throw new RestServer.RestError(400, "Group does not exist or is inaccessible.", id);
		}
		String name = server.tokens.user(request);
		if (!canSee(group, name)) {
			throw refused(name);
		}
		return group;
	}

	private List<JsonNode> groups(RestServer.Request request) throws IOException {
		String name = server.tokens.user(request);
		List<JsonNode> groups = new ArrayList<JsonNode>();
		for (JsonNode group : portal().path("groups")) {
			if (canSee(group, name) && matches(request.params.get("q"), group)) {
				groups.add(group);
			}
		}
		return groups;
	}

	private Object members(RestServer.Request request, String id) throws IOException {
		JsonNode group = group(request, id);
		Map<String, Object> members = new LinkedHashMap<String, Object>();
		members.put("owner", group.path("owner").asText());
		members.put("admins", group.path("admins"));
		members.put("users", group.path("users"));
		return members;
	}

	private JsonNode item(RestServer.Request request, String id) throws IOException {
		JsonNode item = find(portal().path("items"), id);
		if (item == null) {
			throw new RestServer.RestError(400, "Item does not exist or is inaccessible.", id);
		}
		String name = server.tokens.user(request);
		if (!canSeeItem(item, name)) {
			throw refused(name);
		}
		return item;
	}

	private List<JsonNode> items(RestServer.Request request) throws IOException {
		String name = server.tokens.user(request);
		List<JsonNode> items = new ArrayList<JsonNode>();
		for (JsonNode item : portal().path("items")) {
			if (canSeeItem(item, name) && matches(request.params.get("q"), item)) {
				items.add(item);
			}
		}
		return items;
	}

	/** An item's data file as stored, {server} replaced by the base URL; an empty object without one. */
	private Object data(RestServer.Request request, String id) throws IOException {
		JsonNode item = item(request, id);
		if (!item.has("data")) {
			return Map.of();
		}
		String text = new String(Files.readAllBytes(new File(server.dataDir, item.get("data").asText()).toPath()), "UTF-8");
		return RestServer.MAPPER.readTree(text.replace("{server}", server.getBaseUrl()));
	}

	private Object comments(RestServer.Request request, String id) throws IOException {
		JsonNode comments = portal().path("comments").get(item(request, id).path("id").asText());
		return Map.of("comments", comments == null ? List.of() : comments);
	}

	/** Items related to one, forward (it is the origin) unless direction=reverse, of the given type, matching q. */
	private Object related(RestServer.Request request, String id) throws IOException {
		item(request, id);
		boolean reverse = "reverse".equals(request.params.get("direction"));
		String type = request.params.get("relationshipType");
		String name = server.tokens.user(request);
		List<JsonNode> related = new ArrayList<JsonNode>();
		for (JsonNode relation : portal().path("relationships")) {
			if (relation.path(reverse ? "destination" : "origin").asText().equals(id)
					&& (type == null || type.isEmpty() || type.equalsIgnoreCase(relation.path("type").asText()))) {
				JsonNode item = find(portal().path("items"), relation.path(reverse ? "origin" : "destination").asText());
				if (item != null && canSeeItem(item, name) && matches(request.params.get("q"), item)) {
					related.add(item);
				}
			}
		}
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("total", related.size());
		reply.put("relatedItems", replies(related));
		return reply;
	}

	/** A user's content, for that user only: the items and folders at the root, or the items of a folder. */
	private Object content(RestServer.Request request, String owner, String folderId) throws IOException {
		profile(owner);
		String name = server.tokens.user(request);
		if (!owner.equals(name)) {
			throw refused(name);
		}
		JsonNode folder = null;
		List<JsonNode> folders = new ArrayList<JsonNode>();
		for (JsonNode candidate : portal().path("folders")) {
			if (candidate.path("username").asText().equals(owner)) {
				folders.add(candidate);
				if (candidate.path("id").asText().equals(folderId)) {
					folder = candidate;
				}
			}
		}
		if (folderId != null && folder == null) {
			throw new RestServer.RestError(400, "Folder does not exist.", folderId);
		}
		List<JsonNode> items = new ArrayList<JsonNode>();
		for (JsonNode item : portal().path("items")) {
			if (item.path("owner").asText().equals(owner)
					&& (folderId == null ? !item.has("folder") : item.path("folder").asText().equals(folderId))) {
				items.add(item);
			}
		}
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("username", owner);
		reply.put("currentFolder", folder);
		reply.put("items", replies(items));
		if (folderId == null) {
			reply.put("folders", folders);
		}
		return reply;
	}

	/** The items a caller sees, of the given type, in one entry per owner and folder. */
	private Object allItems(RestServer.Request request) throws IOException {
		String type = request.params.get("type");
		String name = server.tokens.user(request);
		Map<String, Map<String, Object>> folders = new LinkedHashMap<String, Map<String, Object>>();
		for (JsonNode item : portal().path("items")) {
			if (canSeeItem(item, name) && (type == null || type.equalsIgnoreCase(item.path("type").asText()))) {
				String owner = item.path("owner").asText();
				JsonNode folder = find(portal().path("folders"), item.path("folder").asText());
				Map<String, Object> entry = folders.get(owner + "/" + item.path("folder").asText());
				if (entry == null) {
					Map<String, Object> current = new LinkedHashMap<String, Object>();
					current.put("username", owner);
					current.put("title", folder == null ? owner : folder.path("title").asText());
					current.put("id", folder == null ? null : folder.path("id").asText());
					entry = new LinkedHashMap<String, Object>();
					entry.put("currentFolder", current);
					entry.put("items", new ArrayList<JsonNode>());
					folders.put(owner + "/" + item.path("folder").asText(), entry);
				}
				((List<JsonNode>) entry.get("items")).add(reply(item));
			}
		}
		return Map.of("itemFolders", new ArrayList<Object>(folders.values()));
	}

	/**
	 * One page of search results: sorted by sortField (sortOrder asc|desc), from start (1-based,
	 * default 1), num long (default 10), with the start of the next page, or -1 after the last.
	 */
	private Object page(RestServer.Request request, List<JsonNode> results) throws IOException {
		final String sortField = request.params.get("sortField");
		if (sortField != null && !sortField.isEmpty()) {
			Comparator<JsonNode> order = Comparator.comparing(record -> sortKey(values(record, sortField)));
			Collections.sort(results, "desc".equals(request.params.get("sortOrder")) ? order.reversed() : order);
		}
		int start = Integer.parseInt(request.params.getOrDefault("start", "1"));
		int num = Integer.parseInt(request.params.getOrDefault("num", "10"));
		int end = Math.min(results.size(), start - 1 + num);
		Map<String, Object> page = new LinkedHashMap<String, Object>();
		page.put("query", request.params.getOrDefault("q", ""));
		page.put("total", results.size());
		page.put("start", start);
		page.put("num", num);
		page.put("nextStart", end < results.size() ? end + 1 : -1);
		page.put("results", replies(results.subList(Math.min(start - 1, end), end)));
		return page;
	}

	/** A sort key: numbers padded to compare as text, text in lower case. */
	private static String sortKey(List<String> values) {
		String value = values.isEmpty() ? "" : values.get(0);
		return value.matches("-?\\d+(\\.\\d+)?") ? String.format("%030.6f", Double.parseDouble(value)) : value.toLowerCase();
	}

	/**
	 * The values of a field of a record (item, group or user), the field named in any case:
	 * "group" gives an item's groups, "orgid" and "accountid" the organization of its owner.
	 */
	private List<String> values(JsonNode record, String field) {
		List<String> values = new ArrayList<String>();
		try {
			if (field.equalsIgnoreCase("orgid") || field.equalsIgnoreCase("accountid")) {
				String org = record.has("orgId") ? record.get("orgId").asText() : orgOf(record.path("owner").asText());
				if (org != null) {
					values.add(org);
				}
				return values;
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		String key = field.equalsIgnoreCase("group") ? "groups" : field;
		Iterator<String> names = record.getFieldNames();
		while (names.hasNext()) {
			String name = names.next();
			if (name.equalsIgnoreCase(key)) {
				JsonNode value = record.get(name);
				if (value.isArray()) {
					for (JsonNode element : value) {
						values.add(element.asText());
					}
				} else if (!value.isNull()) {
					values.add(value.asText());
				}
			}
		}
		return values;
	}

	/** Whether a record matches a query; a blank query matches all. */
	boolean matches(String query, JsonNode record) {
		return query == null || query.trim().isEmpty() || matches(query, null, false, record);
	}

	/**
	 * Terms joined by AND (OR is read alike), each with an optional field: "+" requires, "-" and
	 * NOT exclude. Inside a (list) the field applies to each term, and one plain term of the list
	 * is enough.
	 */
	private boolean matches(String query, String field, boolean anyPlain, JsonNode record) {
		boolean plainSeen = false;
		boolean plainMatched = false;
		Matcher term = TERM.matcher(query);
		while (term.find()) {
			String value = term.group(3);
			String prefix = term.group(1) == null ? "" : term.group(1).trim();
			String termField = term.group(2) == null ? field : term.group(2);
			if (term.group(2) == null && prefix.isEmpty() && (value.equals("AND") || value.equals("OR"))) {
				continue;
			}
			boolean match = value.startsWith("(") ? matches(value.substring(1, value.length() - 1), termField, true, record)
					: matchesValue(termField, value, record);
			if (prefix.equals("-") || prefix.equals("NOT")) {
				if (match) {
					return false;
				}
			} else if (prefix.equals("+") || !anyPlain) {
				if (!match) {
					return false;
				}
			} else {
				plainSeen = true;
				plainMatched |= match;
			}
		}
		return !plainSeen || plainMatched;
	}

	/** One value: a [low TO high] range of numbers, a "phrase" or a word; text fields match a part. */
	private boolean matchesValue(String field, String value, JsonNode record) {
		List<String> fields = field == null ? TEXT : List.of(field);
		if (value.startsWith("[")) {
			String[] range = value.substring(1, value.length() - 1).trim().split("\\s+TO\\s+");
			for (String found : values(record, field)) {
				if (found.matches("-?\\d+(\\.\\d+)?") && Double.parseDouble(found) >= Double.parseDouble(range[0])
						&& Double.parseDouble(found) <= Double.parseDouble(range[1])) {
					return true;
				}
			}
			return false;
		}
		String wanted = (value.startsWith("\"") ? value.substring(1, value.length() - 1) : value).toLowerCase();
		for (String name : fields) {
			boolean text = TEXT.contains(name) && !name.equals("type") && !name.equals("username");
			for (String found : values(record, name)) {
				if (found.equalsIgnoreCase(wanted) || (text || field == null) && found.toLowerCase().contains(wanted)) {
					return true;
				}
			}
		}
		return false;
	}
}
