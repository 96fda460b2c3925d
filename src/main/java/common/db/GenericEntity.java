/*
 * Serializes a subclass's bean properties into a json-lib JSONObject, with one value processor
 * that writes Date and Timestamp values as "yyyy-MM-dd HH:mm:ss" text and leaves null as null.
 */
package common.db;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.sf.json.JSONObject;
import net.sf.json.JsonConfig;
import net.sf.json.processors.JsonValueProcessor;

public class GenericEntity {

	/**
	 * The bean properties as JSON, dates as "yyyy-MM-dd HH:mm:ss" text.
	 */
	public JSONObject toJSON() {
		JsonValueProcessor dateProcessor = new JsonValueProcessor() {
			public Object processArrayValue(Object value, JsonConfig config) {
				return format(value);
			}

			public Object processObjectValue(String key, Object value, JsonConfig config) {
				return format(value);
			}

			private Object format(Object value) {
				// SimpleDateFormat is not thread-safe, so a new one is made for each value.
				return value == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
			}
		};
		JsonConfig config = new JsonConfig();
		config.registerJsonValueProcessor(Date.class, dateProcessor);
		// Timestamp gets its own registration so timestamp-typed properties are formatted the same
		// way.
		config.registerJsonValueProcessor(Timestamp.class, dateProcessor);
		return JSONObject.fromObject(this, config);
	}
}
