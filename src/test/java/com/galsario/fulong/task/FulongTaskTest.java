package com.galsario.fulong.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.galsario.fulong.FulongSession;
import com.galsario.fulong.ResponseCodes;
import com.galsario.fulong.http.HttpClient.HttpResponse;
import com.galsario.fulong.http.HttpClient.HttpResult;
import com.galsario.fulong.request.InitDeviceRequest;
import com.galsario.fulong.request.NewTokenRequest;
import com.galsario.fulong.request.UpdateTokenRequest;
import com.galsario.m3602.ServerConfig;

import java.io.ByteArrayInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class FulongTaskTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
    }

    @After
    public void tearDown() {
        backend.close();
    }

    /** A client of the backend, as a receiver or the app sets it up. */
    public static FulongSession session(String user, String password) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b9c0e7d13a4b8");
        FulongSession session = new FulongSession(RuntimeEnvironment.getApplication());
        session.setApiKey("Receiver");
        session.setUsername(user);
        session.setPassword(password);
        session.setHost(ServerConfig.getServerUrl());
        return session;
    }

    /** Registers a code at the backend as a receiver does: its device, a new token, then the token's info. */
    public static void register(String code, String desc) {
        FulongSession receiver = session("receiver@example.test", "receiver-pw");
        assertEquals(FulongTask.RESULT_SUCCESS, new TaskWaiter(new ApiTask(receiver, new InitDeviceRequest(receiver))).await());
        assertEquals(FulongTask.RESULT_SUCCESS, new TaskWaiter(new ApiTask(receiver, new NewTokenRequest(receiver,
                NewTokenRequest.CATEGORY_6, NewTokenRequest.MODE_1, NewTokenRequest.KIND_1, NewTokenRequest.STATUS_1, code))).await());
        assertEquals(FulongTask.RESULT_SUCCESS, new TaskWaiter(new ApiTask(receiver, new UpdateTokenRequest(receiver, code,
                UpdateTokenRequest.KIND_1, UpdateTokenRequest.STATUS_1, "Living Room", desc, 3600))).await());
    }

    @Test
    public void apiTaskThroughTaskWaiter() {
        register("314159", "payload");
        FulongSession intruder = session("receiver@example.test", "wrong");
        ApiTask update = new ApiTask(intruder, new UpdateTokenRequest(intruder, "314159", 1, 1, "n", "d", 60));
        assertEquals(FulongTask.RESULT_ACCESS_DENIED, new TaskWaiter(update).await());
        assertEquals(200, update.getLastResponse().getStatusCode());
        assertEquals(ResponseCodes.UNAUTHORIZED, update.getLastResponse().getResultCode());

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
        assertTrue(refresh.isTokenAcquired());
        assertEquals("payload", refresh.getToken().getInfo().getDesc());

        // no refresh: an unknown code is 40416, the task's special result
        ServiceTokenTask unknown = new ServiceTokenTask(app, "000000", false);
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
        FulongTask task = new ApiTask(session("a", "b"), null);
        assertEquals(FulongTask.RESULT_NETWORK_ERROR, task.parseTaskResult(HttpResult.HTTP_RESULT_TIMEOUT, null));
        assertEquals(FulongTask.RESULT_CERT_UNTRUSTED, task.parseTaskResult(HttpResult.HTTP_RESULT_CERT_UNTRUST, null));
        assertEquals(FulongTask.RESULT_CERT_INVALID, task.parseTaskResult(HttpResult.HTTP_RESULT_CERT_INVALID, null));
        assertEquals(FulongTask.RESULT_CERT_EXPIRED, task.parseTaskResult(HttpResult.HTTP_RESULT_CERT_EXPIRED, null));
        assertEquals(FulongTask.RESULT_PROXY_AUTH_FAILED, task.parseTaskResult(HttpResult.HTTP_RESULT_PROXY, null));
        assertEquals(FulongTask.RESULT_FAILED, task.parseTaskResult(HttpResult.HTTP_RESULT_FAILED, null));
        assertEquals(FulongTask.RESULT_UNKNOWN, task.parseTaskResult(HttpResult.HTTP_RESULT_UNKNOWN, null));
        assertEquals(FulongTask.RESULT_FAILED, task.parseTaskResult(HttpResult.HTTP_RESULT_SUCC, null));

        assertEquals(FulongTask.RESULT_SUCCESS, task.parseTaskResult(HttpResult.HTTP_RESULT_SUCC, reply(200, 20200)));
        assertEquals(Integer.valueOf(20200), task.getHttpStatus());
        for (int denied : new int[] {41401, 41403, 41404, 41409}) {
            assertEquals(FulongTask.RESULT_ACCESS_DENIED, task.parseTaskResult(HttpResult.HTTP_RESULT_SUCC, reply(200, denied)));
        }
        assertEquals(FulongTask.RESULT_FAILED, task.parseTaskResult(HttpResult.HTTP_RESULT_SUCC, reply(200, 40416)));
        assertEquals(ServiceTokenTask.CODE_SPECIAL, new ServiceTokenTask(session("a", "b"), "1", false)
                .parseTaskResult(HttpResult.HTTP_RESULT_SUCC, reply(200, 40416)));
        assertEquals(FulongTask.RESULT_PROXY_AUTH_FAILED, task.parseTaskResult(HttpResult.HTTP_RESULT_SUCC, reply(407, 0)));
        assertEquals(FulongTask.RESULT_NETWORK_ERROR, task.parseTaskResult(HttpResult.HTTP_RESULT_SUCC, reply(408, 0)));
        assertEquals(FulongTask.RESULT_SERVICE_ERROR, task.parseTaskResult(HttpResult.HTTP_RESULT_SUCC, reply(500, 0)));
        assertEquals(FulongTask.RESULT_SERVICE_ERROR, task.parseTaskResult(HttpResult.HTTP_RESULT_SUCC, reply(503, 0)));
        assertEquals(Integer.valueOf(503), task.getHttpStatus());
        assertEquals(FulongTask.RESULT_FAILED, task.parseTaskResult(HttpResult.HTTP_RESULT_SUCC, reply(404, 0)));
        assertEquals("Invalid or not accessible", ResponseCodes.describe(ResponseCodes.INVALID_OR_INACCESSIBLE));
    }

    private static HttpResponse reply(int status, int result) throws Exception {
        HttpResponse response = new HttpResponse(status, new ByteArrayInputStream(("{\"result\":" + result + "}").getBytes()));
        response.parseJson();
        return response;
    }
}
