/*
 * Stand-in for the server's token service and its server information ({rest}/info): issues
 * tokens with an expiry for the users in stubs/data/users.json and checks them on secured
 * services, where it also accepts those users by HTTP basic authentication.
 */
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.JsonNode;

/**
 * Tokens issued by the server, with their expiry and referer.
 */
public class TokenService {

	/** Error code of an invalid or expired token. */
	static final int INVALID_TOKEN = 498;
	/** Error code of a missing token. */
	static final int TOKEN_REQUIRED = 499;

	private static class Token {
		final long expires;
		final String referer;
		final String user;

		Token(long expires, String referer, String user) {
			this.expires = expires;
			this.referer = referer;
			this.user = user;
		}
	}

	private final RestServer server;
	private final Map<String, Token> issued = new ConcurrentHashMap<String, Token>();

	TokenService(RestServer server) {
		this.server = server;
	}

	/**
	 * The server information: owning system and where its tokens come from. A server whose data
	 * holds the portal (portal.json) is federated with it; one without is a stand-alone server,
	 * which names no owning system.
	 */
	Object info() {
		Map<String, Object> authInfo = new LinkedHashMap<String, Object>();
		authInfo.put("isTokenBasedSecurity", true);
		authInfo.put("tokenServicesUrl", server.getBaseUrl() + "/arcgis/tokens/generateToken");
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		info.put("currentVersion", 10.11);
		if (new java.io.File(server.dataDir, "portal.json").isFile()) {
			info.put("owningSystemUrl", server.getBaseUrl());
		}
		info.put("authInfo", authInfo);
		return info;
	}

	/**
	 * Issues a token for username and password, valid for "expiration" minutes (default 60), tied
	 * to "referer" when given.
	 */
	Object generateToken(RestServer.Request request) throws Exception {
		String user = request.params.get("username");
		JsonNode account = user == null ? null : server.data("users.json").path("users").get(user);
		if (account == null || !account.path("password").asText().equals(request.params.get("password"))) {
			throw new RestServer.RestError(400, "Unable to generate token.", "Invalid username or password.");
		}
		String minutes = request.params.get("expiration");
		long expires = System.currentTimeMillis() + 60000L * (minutes == null ? 60 : Long.parseLong(minutes));
		String token = UUID.randomUUID().toString();
		issued.put(token, new Token(expires, request.params.get("referer"), user));
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("token", token);
		reply.put("expires", expires);
		return reply;
	}

	/**
	 * Refuses a request without a token (unless it authenticates a user by HTTP basic
	 * authentication), or with a token that is unknown, expired, or sent from another referer than
	 * it was issued for.
	 */
	void check(RestServer.Request request) throws IOException {
		String value = request.params.get("token");
		if (value == null || value.isEmpty()) {
			if (basicUser(request) != null) {
				return;
			}
			throw new RestServer.RestError(TOKEN_REQUIRED, "Token Required");
		}
		Token token = issued.get(value);
		if (token == null || token.expires <= System.currentTimeMillis()
				|| (token.referer != null && !token.referer.equals(request.header("Referer")))) {
			throw new RestServer.RestError(INVALID_TOKEN, "Invalid token.");
		}
	}

	/**
	 * The user a request's token was issued to, or for a request without a token the user of its
	 * basic authentication, or null. The portal's sharing API ties a token to its referer only for
	 * requests that name a referer.
	 */
	String user(RestServer.Request request) throws IOException {
		String value = request.params.get("token");
		if (value == null || value.isEmpty()) {
			return basicUser(request);
		}
		Token token = issued.get(value);
		String referer = request.header("Referer");
		if (token == null || token.expires <= System.currentTimeMillis()
				|| (token.referer != null && referer != null && !token.referer.equals(referer))) {
			throw new RestServer.RestError(INVALID_TOKEN, "Invalid token.");
		}
		return token.user;
	}

	/**
	 * The user a request names by HTTP basic authentication, or null for a request without it; a
	 * user or password that users.json does not hold is refused.
	 */
	private String basicUser(RestServer.Request request) throws IOException {
		String header = request.header("Authorization");
		if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
			return null;
		}
		String[] account = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		JsonNode user = server.data("users.json").path("users").get(account[0]);
		if (user == null || account.length < 2 || !user.path("password").asText().equals(account[1])) {
			throw new RestServer.RestError(401, "Unauthorized access", "Invalid username or password.");
		}
		return account[0];
	}
}
