/*
 * Recognises a server error body shaped like {"Code":..., "Message":...} and turns it into an
 * ErrorResponse, or writes one back to the same JSON shape with json-simple. parse returns null
 * for any other text.
 */
package valmefen.storybaby.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import valmefen.storybaby.util.AppHelper;

public class ErrorResponse extends IntParser implements Serializable {
	public Integer code;
	public String message;

	public static ErrorResponse parse(String text) {

		// A cheap substring test skips JSON parsing for bodies that cannot be errors.
		if (text != null && text.indexOf("Code") > 0
				&& text.indexOf("Message") > 0) {
			try {
				Object object = new org.json.simple.parser.JSONParser().parse(text);
				org.json.simple.JSONObject jsonObject = (org.json.simple.JSONObject) object;
				// Exactly two keys are required, so an object with extra fields is not treated as
				// an error.
				if (jsonObject.size() == 2) {
					ErrorResponse error = new ErrorResponse();
					error.code = IntParser.toInteger(jsonObject.get("Code"));
					error.message = (String) jsonObject.get("Message");
					if (error.code != null || error.message != null) {
						return error;
					}
				}
			} catch (org.json.simple.parser.ParseException e) {
				AppHelper.logException(e);
			}
		}
		return null;
	}

	public String toJson() {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("Code", code);
		values.put("Message", message);
		return org.json.simple.JSONObject.toJSONString(values);
	}

	@Override
	public String toString() {
		return this.toJson();
	}
}
