package index.chat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import androidx.core.content.FileProvider;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import index.chat.base.ResourceCenter;
import index.chat.data.AppCompany;
import index.chat.data.LoginInfo;
import index.chat.dataAgent.RegisterDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.RegisterRequestParam;
import index.chat.service.DataService;
import stubserver.StubServer;

/**
 * Shared test plumbing: starts the stand-in server (stubs/stubserver) once, points the app's two base
 * addresses at it, and waits for Volley's answers on the paused main looper.
 */
public final class TestServer {

    /** The company of this build (assets/config.json: "index"). */
    public static final int COMPANY = AppCompany.INDEX.getValue();

    private static final long TIMEOUT_MS = 10000;
    private static final AtomicInteger sAccounts = new AtomicInteger();

    private TestServer() {
    }

    /** Call first in each test: the server, its system properties, and ResourceCenter's context. */
    public static StubServer setUp() throws IOException {
        StubServer server = StubServer.startForApp();
        // Each test gets its own storage folders, while FileProvider keeps the roots it first saw in a static cache.
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ResourceCenter.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        return server;
    }

    /** Android signs every installed package; Robolectric's has no signature, which StartActivity reads. */
    public static void signPackage() {
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        info.signatures = new Signature[] {new Signature(new byte[] {1})};
    }

    /** Runs the main looper until the holder is filled (at most 10 s). */
    public static <T> T await(AtomicReference<T> holder) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (holder.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no answer within " + TIMEOUT_MS + " ms", holder.get());
        return holder.get();
    }

    /** An account id (ARC number form) that no other test uses: the server keeps its state for the whole run. */
    public static String newAccount() {
        return "T" + (System.nanoTime() % 100000000L) + sAccounts.incrementAndGet();
    }

    /** Signs up through DataService as the sign-up screen does; fails the test unless it succeeds. */
    public static LoginInfo signUp(String account, String password) throws InterruptedException {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        DataService.getInstance(RuntimeEnvironment.getApplication()).register(new RegisterRequestParam(COMPANY, account,
                password, "Test User", 0, "0912345678", "1990-05-01", "Test User", "", "", "", "", ""),
                new RegisterDataAgent.RegisterCallback() {
                    @Override
                    public void onRegisterOK(RegisterRequestParam requestParam, LoginInfo loginInfo) {
                        result.set(loginInfo);
                    }

                    @Override
                    public void onRegisterError(RegisterRequestParam requestParam, EECError e) {
                        result.set(e);
                    }
                });
        Object answer = await(result);
        assertTrue("sign-up failed: " + answer, answer instanceof LoginInfo);
        return (LoginInfo) answer;
    }
}
