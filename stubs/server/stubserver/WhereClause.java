/*
 * Part of the stand-in REST server (see RestServer): the where clauses of the map service
 * endpoints, of the plain form FIELD op value joined by AND and OR (with parentheses), such as
 * "PUPILS > 200 AND TYPE = 1" or "1=1". Operators: = <> != < <= > >= LIKE (% and _ wildcards).
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A parsed where clause, tested against the attributes of a feature. */
public class WhereClause {

	/**
	 * Commas, NOT, IS and other SQL keywords have no place in this grammar, so IN lists, BETWEEN,
	 * NOT and IS NULL end in an invalid clause or invalid field error in this stub, although SQL
	 * where clauses allow them.
	 */
	private static final Pattern TOKEN = Pattern.compile(
			"\\s*(-?\\d+(?:\\.\\d+)?|'(?:[^']|'')*'|[A-Za-z_][A-Za-z0-9_]*|<=|>=|<>|!=|=|<|>|\\(|\\))");

	private final List<String> tokens = new ArrayList<String>();
	private final String text;
	private int position;

	/** Parses a clause; null or blank matches every feature. */
	public WhereClause(String text) {
		this.text = text == null ? "" : text.trim();
		Matcher matcher = TOKEN.matcher(this.text);
		int end = 0;
		while (end < this.text.length()) {
			if (!matcher.find(end) || matcher.start() != end) {
				throw invalid();
			}
			tokens.add(matcher.group(1));
			end = matcher.end();
		}
	}

	/** @return whether the attributes satisfy the clause; unknown fields are an error. */
	public boolean matches(Map<String, Object> attributes) {
		if (tokens.isEmpty()) {
			return true;
		}
		position = 0;
		boolean result = or(attributes);
		if (position != tokens.size()) {
			throw invalid();
		}
		return result;
	}

	private RestServer.RestError invalid() {
		return new RestServer.RestError(400, "Unable to complete operation.", "Invalid where clause: " + text);
	}

	private String next() {
		if (position >= tokens.size()) {
			throw invalid();
		}
		return tokens.get(position++);
	}

	private boolean peek(String keyword) {
		return position < tokens.size() && tokens.get(position).equalsIgnoreCase(keyword);
	}

	private boolean or(Map<String, Object> attributes) {
		boolean result = and(attributes);
		while (peek("OR")) {
			position++;
			result |= and(attributes);
		}
		return result;
	}

	private boolean and(Map<String, Object> attributes) {
		boolean result = condition(attributes);
		while (peek("AND")) {
			position++;
			result &= condition(attributes);
		}
		return result;
	}

	private boolean condition(Map<String, Object> attributes) {
		if (peek("(")) {
			position++;
			boolean result = or(attributes);
			if (!")".equals(next())) {
				throw invalid();
			}
			return result;
		}
		Object left = value(next(), attributes);
		String operator = next().toUpperCase();
		Object right = value(next(), attributes);
		if (left == null || right == null) {
			return false;
		}
		if ("LIKE".equals(operator)) {
			String regex = Pattern.quote(right.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
			return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(left.toString()).matches();
		}
		int compared = left instanceof Number && right instanceof Number
				? Double.compare(((Number) left).doubleValue(), ((Number) right).doubleValue())
				: left.toString().compareTo(right.toString());
		switch (operator) {
		case "=":
			return compared == 0;
		case "<>":
		case "!=":
			return compared != 0;
		case "<":
			return compared < 0;
		case "<=":
			return compared <= 0;
		case ">":
			return compared > 0;
		case ">=":
			return compared >= 0;
		default:
			throw invalid();
		}
	}

	private Object value(String token, Map<String, Object> attributes) {
		if (token.startsWith("'")) {
			return token.substring(1, token.length() - 1).replace("''", "'");
		}
		if (Character.isDigit(token.charAt(token.length() - 1))
				&& (Character.isDigit(token.charAt(0)) || token.charAt(0) == '-')) {
			return Double.valueOf(token);
		}
		for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
			if (attribute.getKey().equalsIgnoreCase(token)) {
				return attribute.getValue();
			}
		}
		throw new RestServer.RestError(400, "Unable to complete operation.", "Invalid field in where clause: " + token);
	}
}
