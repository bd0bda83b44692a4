/*
 * Checks ErrorResponse.parse: a JSON body with Code and Message but no ReturnList becomes an error
 * carrying both, and a body with a ReturnList gives null.
 */
package valmefen.storybaby.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorResponseTest {

	@Test
	public void anErrorBodyGivesCodeAndMessage() {
		ErrorResponse error = ErrorResponse.parse("{\"Code\":3,\"Message\":\"no such story\"}");

		assertEquals(Integer.valueOf(3), error.code);
		assertEquals("no such story", error.message);
	}

	@Test
	public void aNormalBodyIsNoError() {
		// Code and Message alone don't make an error when a ReturnList is also present.
		assertNull(ErrorResponse.parse("{\"Code\":3,\"Message\":\"x\",\"ReturnList\":[]}"));
		assertNull(ErrorResponse.parse("{\"ReturnList\":[]}"));
	}
}
