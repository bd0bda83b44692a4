/*
 * Shared helper that turns a JSON number or numeric string into an Integer and keeps null as null.
 */
package valmefen.storybaby.entity;

public class IntParser {
	protected static Integer toInteger(Object value) {
		return (value == null ? null : Integer.parseInt(value.toString()));
	}
}
