/*
 * Robolectric tests for the task classes, run against a stub backend that is started fresh for
 * each test and closed after it. The first two tests run ApiTask and ServiceTokenTask to
 * completion through TaskWaiter and check the returned result, the last HTTP response and the
 * token. The third test calls parseTaskResult directly with hand-built responses to pin how
 * transport results, HTTP statuses and JSON result codes become task results.
 */
package com.galsario.fulong.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galsario.fulong.FulongSession;
import com.galsario.fulong.ResponseCodes;
import com.galsario.fulong.http.HttpClient.HttpResponse;
import com.galsario.fulong.http.HttpClient.HttpResult;
import com.galsario.fulong.request.InitDeviceRequest;
import com.galsario.fulong.request.UpdateTokenRequest;

import java.io.ByteArrayInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.Backend;

import static stubs.backend.ReceiverCode.register;
import static stubs.backend.ReceiverCode.session;

@RunWith(RobolectricTestRunner.class)
public class FulongTaskTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own backend. apiTaskThroughTaskWaiter closes it partway through to
        // make the service unreachable.
        backend = new Backend();
    }

    @After
    public void tearDown() {
        backend.close();
    }

    @Test
    public void apiTaskThroughTaskWaiter() {
        // Registers the code so the token update targets an existing code; only the session's
        // wrong password stands in the way.
        register("314159", "payload");
        FulongSession intruder = session("receiver@example.test", "wrong");
        ApiTask update = new ApiTask(intruder, new UpdateTokenRequest(intruder, "314159", 1, 1, "n", "d", 60));
        // The backend does answer, with HTTP 200 and an unauthorized result code, and the task
        // reports that as access denied rather than as an error.
        assertEquals(FulongTask.RESULT_ACCESS_DENIED, new TaskWaiter(update).await());
        assertEquals(200, update.getLastResponse().getStatusCode());
        assertEquals(ResponseCodes.UNAUTHORIZED, update.getLastResponse().getResultCode());

        // With the backend closed the next request gets no reply: the transport result is a
        // timeout and the task result is a network error.
        backend.close();
        ApiTask down = new ApiTask(intruder, new InitDeviceRequest(intruder));
        assertEquals(FulongTask.RESULT_NETWORK_ERROR, new TaskWaiter(down).await());
        assertEquals(HttpResult.HTTP_RESULT_TIMEOUT, down.getLastResult());
    }

    @Test
    public void serviceTokenTaskBranches() {
        register("271828", "payload");
        FulongSession app = session("sender@example.test", "sender-pw");

        // refresh: the device first, then the token with its info
        ServiceTokenTask refresh = new ServiceTokenTask(app, "271828", true);
        assertEquals(FulongTask.RESULT_SUCCESS, new TaskWaiter(refresh).await());
        // isTokenAcquired is also true in the denied case below, where the token is null, so it
        // alone does not show that a token is held.
        assertTrue(refresh.isTokenAcquired());
        assertEquals("payload", refresh.getToken().getInfo().getDesc());

        // a code with a space in the token's path, and a long non-Latin info in the form and the reply
        String desc = "客厅 ".repeat(400).trim();
        // The description is 400 copies of a two-character word and a space, trimmed: 400 × 3 − 1
        // = 1199 non-ASCII characters that must survive the request path, the form and the reply
        // unchanged.
        register("27 18", desc);
        ServiceTokenTask spaced = new ServiceTokenTask(app, "27 18", false);
        assertEquals(FulongTask.RESULT_SUCCESS, new TaskWaiter(spaced).await());
        assertEquals(desc, spaced.getToken().getInfo().getDesc());

        // no refresh: an unknown code is 40416, the task's special result
        ServiceTokenTask unknown = new ServiceTokenTask(app, "000000", false);
        // Result code 40416 becomes ServiceTokenTask's own CODE_SPECIAL, where the base mapping
        // below gives RESULT_FAILED.
        assertEquals(ServiceTokenTask.CODE_SPECIAL, new TaskWaiter(unknown).await());
        assertNull(unknown.getToken());
        assertFalse(unknown.isTokenAcquired());

        // the device is accepted but the account's password is wrong: no token
        ServiceTokenTask denied = new ServiceTokenTask(session("sender@example.test", "wrong"), "271828", true);
        assertEquals(FulongTask.RESULT_ACCESS_DENIED, new TaskWaiter(denied).await());
        assertTrue(denied.isTokenAcquired());
        assertNull(denied.getToken());
    }

    @Test
    public void resultMapping() throws Exception {
        // A null request is enough because the task is never run; only parseTaskResult is called.
        FulongTask task = new ApiTask(session("a", "b"), null);
        // With no response, each transport failure maps to its own task result, and a successful
        // transport with a null response counts as failed.
        assertEquals(FulongTask.RESULT_NETWORK_ERROR, task.parseTaskResult(HttpResult.HTTP_RESULT_TIMEOUT, null));
        assertEquals(FulongTask.RESULT_CERT_UNTRUSTED, task.parseTaskResult(HttpResult.HTTP_RESULT_CERT_UNTRUST, null));
        assertEquals(FulongTask.RESULT_CERT_INVALID, task.parseTaskResult(HttpResult.HTTP_RESULT_CERT_INVALID, null));
        assertEquals(FulongTask.RESULT_CERT_EXPIRED, task.parseTaskResult(HttpResult.HTTP_RESULT_CERT_EXPIRED, null));
        assertEquals(FulongTask.RESULT_PROXY_AUTH_FAILED, task.parseTaskResult(HttpResult.HTTP_RESULT_PROXY, null));
        assertEquals(FulongTask.RESULT_FAILED, task.parseTaskResult(HttpResult.HTTP_RESULT_FAILED, null));
        assertEquals(FulongTask.RESULT_UNKNOWN, task.parseTaskResult(HttpResult.HTTP_RESULT_UNKNOWN, null));
        assertEquals(FulongTask.RESULT_FAILED, task.parseTaskResult(HttpResult.HTTP_RESULT_SUCC, null));

        // After a 200 reply with result 20200, getHttpStatus reports 20200, the JSON code. For the
        // 503 reply below, whose result is 0, it reports 503.
        assertEquals(FulongTask.RESULT_SUCCESS, task.parseTaskResult(HttpResult.HTTP_RESULT_SUCC, reply(200, 20200)));
        assertEquals(Integer.valueOf(20200), task.getHttpStatus());
        // Each of these four result codes in a 200 reply maps to access denied.
        for (int denied : new int[] {41401, 41403, 41404, 41409}) {
            assertEquals(FulongTask.RESULT_ACCESS_DENIED, task.parseTaskResult(HttpResult.HTTP_RESULT_SUCC, reply(200, denied)));
        }
        assertEquals(FulongTask.RESULT_FAILED, task.parseTaskResult(HttpResult.HTTP_RESULT_SUCC, reply(200, 40416)));
        assertEquals(ServiceTokenTask.CODE_SPECIAL, new ServiceTokenTask(session("a", "b"), "1", false)
                .parseTaskResult(HttpResult.HTTP_RESULT_SUCC, reply(200, 40416)));
        // With result 0 the HTTP status decides: 407 is proxy authentication, 408 a network error,
        // 500 and 503 a service error, and 404 a plain failure.
        assertEquals(FulongTask.RESULT_PROXY_AUTH_FAILED, task.parseTaskResult(HttpResult.HTTP_RESULT_SUCC, reply(407, 0)));
        assertEquals(FulongTask.RESULT_NETWORK_ERROR, task.parseTaskResult(HttpResult.HTTP_RESULT_SUCC, reply(408, 0)));
        assertEquals(FulongTask.RESULT_SERVICE_ERROR, task.parseTaskResult(HttpResult.HTTP_RESULT_SUCC, reply(500, 0)));
        assertEquals(FulongTask.RESULT_SERVICE_ERROR, task.parseTaskResult(HttpResult.HTTP_RESULT_SUCC, reply(503, 0)));
        assertEquals(Integer.valueOf(503), task.getHttpStatus());
        assertEquals(FulongTask.RESULT_FAILED, task.parseTaskResult(HttpResult.HTTP_RESULT_SUCC, reply(404, 0)));
        assertEquals("Invalid or not accessible", ResponseCodes.describe(ResponseCodes.INVALID_OR_INACCESSIBLE));
    }

    /**
     * Builds a body holding only the result field and parses it before returning, so
     * parseTaskResult receives a response with its JSON already read.
     */
    private static HttpResponse reply(int status, int result) throws Exception {
        HttpResponse response = new HttpResponse(status, new ByteArrayInputStream(("{\"result\":" + result + "}").getBytes()));
        response.parseJson();
        return response;
    }
}
