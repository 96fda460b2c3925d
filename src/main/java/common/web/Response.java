/*
 * Wraps a reply's status code together with its message and error objects. toJSON writes them out
 * as one JSON string, and valueOf reads such a string back.
 */
package common.web;

import net.sf.json.JSONObject;

/**
 * {"code":200,"messages":{...},"errors":{...}}; a reply has succeeded when its errors are empty.
 */
public class Response {

	private int code;

	private JSONObject messages = new JSONObject();

	private JSONObject errors = new JSONObject();

	public Response() {
		this(200);
	}

	public Response(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public void addMessage(String key, Object value) {
		messages.element(key, value);
	}

	public void addError(String key, String message) {
		errors.element(key, message);
	}

	public String getStringMessage(String key) {
		// An absent key gives null rather than an empty string.
		return messages.optString(key, null);
	}

	public String toJSON() {
		JSONObject json = new JSONObject();
		json.element("code", code);
		json.element("messages", messages);
		json.element("errors", errors);
		return json.toString();
	}

	/**
	 * The code field is required. Messages and errors replace the empty defaults only when they
	 * are present as JSON objects, so a reply without them still yields empty objects.
	 */
	public static Response valueOf(String text) {
		JSONObject json = JSONObject.fromObject(text);
		Response response = new Response(json.getInt("code"));
		if (json.optJSONObject("messages") != null) {
			response.messages = json.getJSONObject("messages");
		}
		if (json.optJSONObject("errors") != null) {
			response.errors = json.getJSONObject("errors");
		}
		return response;
	}
}
