/*
 * Robolectric tests that feed raw answers straight into RestfulAsync.onPostExecute and record what
 * reaches its handler. One test also makes a real request to a closed local port.
 */
package com.ellenia.api;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/** How RestfulAsync reads the server's answers and its own failures. */
@RunWith(RobolectricTestRunner.class)
public class RestfulAsyncTest {
	private ResultSet result;
	private Error error;

	/**
	 * Clears both captured values first, so each check sees only this call's outcome.
	 */
	private RestfulAsync call() {
		result = null;
		error = null;
		RestfulAsync call = new RestfulAsync(RuntimeEnvironment.getApplication());
		call.addCallHandler(new RestCallHandler() {
			public void onCallReturned(Object sender, ResultSet r) {
				result = r;
			}

			public void onError(Object sender, Error e) {
				error = e;
			}
		});
		return call;
	}

	@Test
	public void successByStatusOrCodeWithArrayOrObjectData() {
		// Status 200 with an array makes each element a Row, kept in order.
		call().onPostExecute("{\"status\":\"200\",\"data\":[{\"Name\":\"A\"},{\"Name\":\"B\"}]}");
		Row[] rows = result.get("data").getAllRows();
		assertEquals(2, rows.length);
		assertEquals("B", rows[1].get("Name"));

		// Code 00 with a single object also counts as success and gives a one-row set.
		call().onPostExecute("{\"code\":\"00\",\"data\":{\"apiKey\":\"k1\"}}");
		RowSet set = result.get("data");
		assertTrue(set.hasNext());
		assertEquals("k1", set.next().get("apiKey"));
		assertFalse(set.hasNext());
	}

	@Test
	public void errorsGiveTheServersMessageOrTheLocalOne() throws Exception {
		call().onPostExecute("{\"status\":\"400\",\"msg\":\"Invalid api key\"}");
		// A 400 status reaches onError with the server's msg, and onCallReturned is not called.
		assertNull(result);
		assertEquals("Invalid api key", error.getMessage());

		// Text that is not JSON comes back as the error message itself.
		call().onPostExecute("not json");
		assertEquals("not json", error.getMessage());

		RestfulAsync down = call();
		// Port 1 on the loopback address is not expected to accept connections, so the request
		// fails locally.
		down.setURL("http://127.0.0.1:1/users/apploginEX");
		down.usePost(true);
		// get waits up to ten seconds for the background result, which is then passed to
		// onPostExecute directly.
		down.onPostExecute(down.execute().get(10, TimeUnit.SECONDS));
		assertEquals("Sorry, connection error.", error.getMessage());
	}
}
