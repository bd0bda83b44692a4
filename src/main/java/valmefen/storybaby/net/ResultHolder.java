/*
 * Mutable holder for one call's outcome: a payload, an ErrorResponse, or a message.
 */
package valmefen.storybaby.net;

import valmefen.storybaby.entity.ErrorResponse;

public class ResultHolder {
    public Object payload = null;
    public ErrorResponse item = null;
    public String message = null;
}
