package bml.android.ustc.bbs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import bbsstub.BbsServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts a fresh stand-in server for each test and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected BbsServer server;

    @Before
    public void startServer() throws Exception {
        server = BbsServer.start(0);
        Ustcbbs.baseUrl = "http://bbs.ustc.edu.cn:" + server.port() + "/cgi/";
        Ustcbbs.httpClient.getCookieStore().clear();
        Ustcbbs.setLogin(false);
        Ustcbbs.loginUser = "";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void login(String id, String pw) throws UstcbbsException {
        new User(id, pw).login();
    }
}
