package json.mapping.core;

import com.google.gson.Gson;

/**
 * Stand-in for an outside JSON mapping library: maps a JSON text onto a class whose public fields
 * are named as the JSON keys (nested objects and lists included). The work is handed on to Gson.
 */
public class JsonMapper {

	private static final Gson GSON = new Gson();

	/**
	 * @return the mapped object, or null for an empty text
	 * @throws Exception when the text is not JSON or does not fit the class
	 */
	public <T> T parse(String json, Class<T> clazz) throws Exception {
		return GSON.fromJson(json, clazz);
	}
}
