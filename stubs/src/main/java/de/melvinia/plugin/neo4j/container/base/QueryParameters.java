// Stands in for the graph plugin's QueryParameters: collects the values of a Cypher statement as
// named parameters ($alias_name placeholders) so that they are bound, not written into the text.
package de.melvinia.plugin.neo4j.container.base;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QueryParameters {

	private static final Pattern PLACEHOLDER = Pattern.compile("\\$([A-Za-z_][A-Za-z0-9_]*)");

	private final HashMap<String, Object> parameters = new HashMap<String, Object>();

	/**
	 * Stores the value under alias_name and returns its placeholder for the statement text.
	 * The same name and alias given again takes the new value.
	 */
	public String addParameter(String name, Object value, String alias) {
		String key = (alias == null || alias.isEmpty() ? name : alias + "_" + name).replaceAll("[^A-Za-z0-9_]", "_");
		if (!Character.isLetter(key.charAt(0)) && key.charAt(0) != '_') key = "_" + key;
		if (value instanceof Object[]) value = java.util.Arrays.asList((Object[]) value);
		parameters.put(key, value);
		return "$" + key;
	}

	public HashMap<String, Object> getQueryParameters() {
		return parameters;
	}

	/** the statement with each known placeholder replaced by its value as a Cypher literal */
	public String replacePlaceholderParameter(String statement) {
		if (statement == null) return null;
		Matcher m = PLACEHOLDER.matcher(statement);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String literal = parameters.containsKey(m.group(1)) ? literal(parameters.get(m.group(1))) : m.group();
			m.appendReplacement(sb, Matcher.quoteReplacement(literal));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static String literal(Object value) {
		if (value == null) return "null";
		if (value instanceof Number || value instanceof Boolean) return value.toString();
		if (value instanceof Collection) {
			StringBuilder sb = new StringBuilder("[");
			for (Object o : (Collection<?>) value) {
				if (sb.length() > 1) sb.append(", ");
				sb.append(literal(o));
			}
			return sb.append("]").toString();
		}
		if (value instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				if (sb.length() > 1) sb.append(", ");
				sb.append('`').append(e.getKey().toString().replace("`", "``")).append("`: ").append(literal(e.getValue()));
			}
			return sb.append("}").toString();
		}
		return "'" + value.toString().replace("\\", "\\\\").replace("'", "\\'") + "'";
	}
}
