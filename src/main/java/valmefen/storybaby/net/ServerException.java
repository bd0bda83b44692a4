/*
 * Checked exception that HttpApi passes to onError when a reply's HTTP status is not 200.
 */
package valmefen.storybaby.net;

public class ServerException extends Exception {
	public ServerException(String message) {
		super(message);
	}
}
