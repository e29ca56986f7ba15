package index.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import index.chat.app.EECApplication;
import index.chat.base.ResourceCenter;
import index.chat.data.AppCompany;
import index.chat.data.LanguageType;
import index.chat.data.LoginInfo;
import index.chat.data.OtherLoginType;
import index.chat.data.issue.ArticleCate;
import index.chat.data.profile.UserProfileInfo;
import index.chat.dataAgent.ArticleDataAgent;
import index.chat.dataAgent.LoginDataAgent;
import index.chat.dataAgent.RegisterDataAgent;
import index.chat.dataAgent.UserDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.LoginRequestParam;
import index.chat.dataAgent.core.requestParam.RegisterRequestParam;
import index.chat.service.ChatService;
import index.chat.service.DataService;
import index.chat.service.EventService;
import stubserver.StubServer;

/**
 * Shared test plumbing: starts the stand-in server (stubs/stubserver) once, points the app's two base addresses at it
 * and gives each test a device as on a fresh start; bounded waits on the paused main looper; accounts through the app's
 * DataService, and calls straight to the server as another device makes them; the screens a test opens, follows and
 * closes; views by id or id name, toasts and dialogs.
 */
public final class TestServer {

    /** The company of this build (assets/config.json: "index"). */
    public static final int COMPANY = AppCompany.INDEX.getValue();
    /** The password of the accounts the tests sign up. */
    public static final String PASSWORD = "pw1234";

    private static final long TIMEOUT_MS = 10000;
    private static final Duration CLOCK_STEP = Duration.ofMillis(20);
    private static final AtomicInteger sAccounts = new AtomicInteger();
    private static final List<ActivityController<?>> sOpened = new ArrayList<ActivityController<?>>();
    private static EECApplication sApplication = null;

    private TestServer() {
    }

    /** What a wait waits for. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** One of the app's calls that answers through a callback, which puts the value, or the EECError, in the holder. */
    public interface Call {
        void start(AtomicReference<Object> holder) throws Exception;
    }

    // ------------------------------------------------------------------ each test's start and end

    /**
     * Call first in each test: the server and the system properties that point the app at it, and a device as on a
     * fresh start of the app: a signed package, a device id, the zh-TW language, one shared storage, and new chat and
     * event services.
     */
    public static void setUp() throws Exception {
        StubServer.startForApp();
        EECApplication app = (EECApplication) RuntimeEnvironment.getApplication();
        ResourceCenter.getInstance().setApplicationContext(app);
        ResourceCenter.getInstance().setLanguageType(LanguageType.ZH);
        signPackage();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // one shared storage, as on a device: Robolectric puts the public folders (DCIM, Pictures…) under another root
        // than the external storage that the FileProvider's external-path serves, and androidx keeps the roots a
        // FileProvider resolved in a static cache, which would still point at an earlier test's folders
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ((Map<?, ?>) staticField(FileProvider.class, "sCache").get(null)).clear();
        // the chat and event services outlive each test's application and main looper: an earlier test's rooms,
        // listening screens and unread events would live on, and a poll whose answer its looper dropped would block
        // every later poll; new ones, with the listeners the application registers when it starts. The earlier test's
        // application, 2 s after its screens paused, would take itself for gone to the background and stop them.
        if (sApplication != null) {
            stopBackgroundTimer();
        }
        sApplication = app;
        staticField(EventService.class, "mInstance").set(null, null);
        staticField(ChatService.class, "mInstance").set(null, null);
        ChatService.getInstance(app).setServiceTokenExpireListener(app);
        EventService.getInstance(app).setServiceTokenExpireListener(app);
        EventService.getInstance(app).addMultiLoginEventListener(app);
        sOpened.clear();
    }

    /** setUp, then a new account signed up and left logged in. */
    public static LoginInfo signedIn() throws Exception {
        setUp();
        return signUp(newAccount(), PASSWORD);
    }

    /** Call last in each test: closes the screens it opened, newest first, so that none of them hears later events. */
    public static void tearDown() {
        for (int i = sOpened.size() - 1; i >= 0; i--) {
            try {
                sOpened.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished or destroyed by the test
            }
            // each pause starts a new timer, and the application keeps only the newest
            try {
                stopBackgroundTimer();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        sOpened.clear();
        EventService.getInstance(null).stopGetEvent();
    }

    /** Cancels the application's background timer, as a resume does. */
    private static void stopBackgroundTimer() throws ReflectiveOperationException {
        Method stopTimer = EECApplication.class.getDeclaredMethod("stopActivityTransitionTimer");
        stopTimer.setAccessible(true);
        stopTimer.invoke(sApplication);
    }

    /** Android signs every installed package; Robolectric's has no signature, which StartActivity reads. */
    public static void signPackage() {
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        info.signatures = new Signature[] {new Signature(new byte[] {1})};
    }

    private static Field staticField(Class<?> cls, String name) throws ReflectiveOperationException {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    // ------------------------------------------------------------------ waiting on the main looper

    /**
     * Runs the main looper until the condition holds (at most 10 s), failing the test otherwise. Each turn moves the
     * looper's clock on 20 ms, so that posted delays come due as on a device.
     */
    public static void waitFor(String what, Condition condition) throws Exception {
        waitFor(what, condition, false);
    }

    /**
     * The same, for what reaches the app through its event poll, which asks again 3 s after each answer: every 20
     * turns the clock moves on 3 s, so that the next poll comes round at once.
     */
    public static void waitForEvents(String what, Condition condition) throws Exception {
        waitFor(what, condition, true);
    }

    private static void waitFor(String what, Condition condition, boolean pollTurns) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        for (int turn = 1; !condition.holds(); turn++) {
            if (System.currentTimeMillis() > end) {
                fail("not within " + TIMEOUT_MS + " ms: " + what);
            }
            turn(pollTurns && turn % 20 == 0 ? Duration.ofSeconds(3) : CLOCK_STEP);
        }
    }

    /** Runs the main looper for about that long, its clock moving on as in waitFor. */
    public static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            turn(CLOCK_STEP);
        } while (System.currentTimeMillis() < end);
    }

    private static void turn(Duration clockStep) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(clockStep);
        Thread.sleep(10);
    }

    /** Runs the main looper until the holder is filled (at most 10 s). */
    public static <T> T await(final AtomicReference<T> holder) throws Exception {
        waitFor("an answer", () -> holder.get() != null);
        return holder.get();
    }

    /** Starts the call and waits for its answer: the value, or the EECError. */
    public static Object answer(Call call) throws Exception {
        AtomicReference<Object> holder = new AtomicReference<Object>();
        call.start(holder);
        return await(holder);
    }

    /** The same, failing the test on an error answer. */
    @SuppressWarnings("unchecked")
    public static <T> T successfulAnswer(Call call) throws Exception {
        Object answer = answer(call);
        assertFalse("error answer: " + answer, answer instanceof EECError);
        return (T) answer;
    }

    // ------------------------------------------------------------------ accounts and the server

    /** An account id (ARC number form) that no other test uses: the server keeps its state for the whole run. */
    public static String newAccount() {
        return "T" + (System.nanoTime() % 100000000L) + sAccounts.incrementAndGet();
    }

    /** A name, title or search word that no other test uses. */
    public static String unique(String prefix) {
        return prefix + " " + newAccount();
    }

    /** Signs up "Test User" through DataService; see the other signUp. */
    public static LoginInfo signUp(String account, String password) throws Exception {
        return signUp(account, password, "Test User", "", "");
    }

    /**
     * Signs up through DataService as the sign-up screen does (born 1990-05-01, mobile 0912345678, the name also
     * the nickname); fails the test unless it succeeds. The app is then logged in as that account.
     */
    public static LoginInfo signUp(String account, String password, String name, String hometown, String company)
            throws Exception {
        return successfulAnswer(holder -> DataService.getInstance(null).register(new RegisterRequestParam(COMPANY, account,
                password, name, 0, "0912345678", "1990-05-01", name, "", "", hometown, "", company),
                new RegisterDataAgent.RegisterCallback() {
                    @Override
                    public void onRegisterOK(RegisterRequestParam requestParam, LoginInfo loginInfo) {
                        holder.set(loginInfo);
                    }

                    @Override
                    public void onRegisterError(RegisterRequestParam requestParam, EECError e) {
                        holder.set(e);
                    }
                }));
    }

    /** Logs in through DataService as the login screen does: the LoginInfo (its session now the app's), or the EECError. */
    public static Object logIn(String account, String password) throws Exception {
        return answer(holder -> DataService.getInstance(null).login(new LoginRequestParam(account, password, COMPANY),
                new LoginDataAgent.LoginCallback() {
                    @Override
                    public void onLoginOK(LoginInfo loginInfo) {
                        holder.set(loginInfo);
                    }

                    @Override
                    public void onLoginError(LoginRequestParam requestParam, EECError error) {
                        holder.set(error);
                    }
                }));
    }

    /** What the server says of a session (DataService.isOtherLogin): current, taken over by another log-in, or expired. */
    public static OtherLoginType sessionState(String token) throws Exception {
        return successfulAnswer(holder -> DataService.getInstance(null).isOtherLogin(token, new LoginDataAgent.IsOtherLoginCallback() {
            @Override
            public void onIsOtherLoginResult(OtherLoginType otherLoginType) {
                holder.set(otherLoginType);
            }

            @Override
            public void onIsOtherLoginError(EECError error) {
                holder.set(error);
            }
        }));
    }

    /** My profile as the server now has it (user/getSelfInfo, as the profile screens ask for it). */
    public static UserProfileInfo myProfile() throws Exception {
        return successfulAnswer(holder -> DataService.getInstance(null).getUserProfile(new UserDataAgent.GetProfileCallback() {
            @Override
            public void onGetProfileSuccess(UserProfileInfo info) {
                holder.set(info);
            }

            @Override
            public void onGetProfileError(EECError error) {
                holder.set(error);
            }
        }));
    }

    /** The article categories, as StartActivity's preload asks for them. */
    public static ArrayList<ArticleCate> articleCategories() throws Exception {
        return successfulAnswer(holder -> DataService.getInstance(null).getArticleCate(new ArticleDataAgent.GetArticleCateCallback() {
            @Override
            public void onGetArticleCateOK(ArrayList<ArticleCate> cates) {
                holder.set(cates);
            }

            @Override
            public void onGetArticleCateError(EECError error) {
                holder.set(error);
            }
        }));
    }

    /** Logs the account in on another device, straight to the server (its earlier sessions are taken over); its token. */
    public static String logInElsewhere(String account, String password) throws Exception {
        return post("user/login2", new JSONObject().put("USERID", account).put("PASSWORD", password).put("COMPANYID", COMPANY)
                .put("VERSION", "1.3.7")).getString("TOKEN");
    }

    /**
     * One call straight to the server, as another device or the server's own side makes it (the app's main looper
     * does not run meanwhile); it must succeed.
     */
    public static JSONObject post(String api, JSONObject body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty(StubServer.PROP_SERVER) + "1.2/" + api)
                .openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = http.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
        }
        JSONObject answer = new JSONObject(bytes.toString("UTF-8"));
        assertEquals(answer.toString(), 0, answer.getInt("ERR"));
        return answer;
    }

    // ------------------------------------------------------------------ screens

    /** Builds and shows the activity as the system starts it (a null intent: the one naming it); tearDown closes it. */
    public static <A extends Activity> A open(Class<A> cls, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(cls, intent).setup();
        sOpened.add(controller);
        return controller.get();
    }

    /** Follows the next screen the activity starts (see nextStarted) and shows it. */
    public static <A extends Activity> A follow(Activity from, Class<A> expected) throws Exception {
        return open(expected, nextStarted(from, expected));
    }

    /** The next screen the activity starts, waited for (the system's permission requests passed over); it must be of that class. */
    public static Intent nextStarted(Activity from, Class<? extends Activity> expected) throws Exception {
        Intent intent = next(from, expected.getSimpleName());
        assertNotNull("not a screen of this app: " + intent, intent.getComponent());
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The next intent the activity starts, waited for (permission requests passed over): another app's screen of that action. */
    public static Intent nextAction(Activity from, String action) throws Exception {
        Intent intent = next(from, action);
        assertEquals(action, intent.getAction());
        return intent;
    }

    private static Intent next(final Activity from, String what) throws Exception {
        final AtomicReference<Intent> next = new AtomicReference<Intent>();
        waitFor(what + " started by " + from.getClass().getSimpleName(), () -> {
            next.set(started(from));
            return next.get() != null;
        });
        return next.get();
    }

    /** The next screen the activity has started (the system's permission requests passed over), or null. */
    public static Intent started(Activity from) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
        return intent;
    }

    /** The activity the screen started for a result, checked for its class and request code. */
    public static Intent startedForResult(Activity from, Class<? extends Activity> to, int requestCode) {
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(from.getClass().getSimpleName() + " started nothing; toast: " + ShadowToast.getTextOfLatestToast()
                + "; dialog: " + (dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : null), next);
        assertEquals(to.getName(), next.intent.getComponent().getClassName());
        assertEquals(requestCode, next.requestCode);
        return next.intent;
    }

    /** The page of that class in the activity's pager (MainActivity's tabs are its fragment's children). */
    public static <F extends Fragment> F page(FragmentActivity activity, Class<F> cls) {
        for (Fragment top : activity.getSupportFragmentManager().getFragments()) {
            for (Fragment child : top.getChildFragmentManager().getFragments()) {
                if (cls.isInstance(child)) {
                    return cls.cast(child);
                }
            }
        }
        throw new AssertionError("no page " + cls.getSimpleName());
    }

    // ------------------------------------------------------------------ views, toasts and dialogs

    /** The view with that id under the root; fails the test when there is none. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T view(View root, int id) {
        View view = root.findViewById(id);
        assertNotNull("no view " + root.getResources().getResourceEntryName(id), view);
        return (T) view;
    }

    public static <T extends View> T view(Activity activity, int id) {
        return view(activity.getWindow().getDecorView(), id);
    }

    /** The view whose id has that name (as the resources name it) under the root; fails the test when there is none. */
    public static <T extends View> T view(View root, String idName) {
        int id = root.getResources().getIdentifier(idName, "id", "index.chat");
        assertTrue("no id " + idName, id != 0);
        return view(root, id);
    }

    public static <T extends View> T view(Activity activity, String idName) {
        return view(activity.getWindow().getDecorView(), idName);
    }

    public static String text(View root, int id) {
        return ((TextView) view(root, id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The text of every shown text view under the view, joined by "|". */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collectTexts(view, sb);
        return sb.toString();
    }

    private static void collectTexts(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    /** Clicks the view with that id; fails unless something listens (a check box has no listener: its click toggles it). */
    public static void click(View root, int id) {
        View view = view(root, id);
        assertTrue(view.performClick() || view instanceof CompoundButton);
    }

    public static void click(Activity activity, int id) {
        click(activity.getWindow().getDecorView(), id);
    }

    public static void click(Dialog dialog, int id) {
        click(dialog.getWindow().getDecorView(), id);
    }

    /** The dialog on top, which must be showing. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        assertTrue("dialog not showing", dialog.isShowing());
        return dialog;
    }

    /** The text of the view with that id in the dialog on top, or null when no dialog shows or it has no such view. */
    public static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView view = (TextView) dialog.getWindow().getDecorView().findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** Waits for a toast with exactly this text; once seen, it is forgotten, so that the next wait needs a new one. */
    public static void toast(final String text) throws Exception {
        toast(text, false);
    }

    private static void toast(final String text, boolean pollTurns) throws Exception {
        waitFor("toast \"" + text + "\" (last: " + ShadowToast.getTextOfLatestToast() + ")",
                () -> text.equals(ShadowToast.getTextOfLatestToast()), pollTurns);
        ShadowToast.reset();
    }

    /** Waits for a toast with the app's text of that string resource; see toast(String). */
    public static void toast(int stringId) throws Exception {
        toast(string(stringId));
    }

    /** The same, for a toast that follows what the app's event poll brings; see waitForEvents. */
    public static void eventToast(int stringId) throws Exception {
        toast(string(stringId), true);
    }

    /** The app's text of that string resource (in the language now in use). */
    public static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    // ------------------------------------------------------------------ files

    /** A picture of one colour (the JDK's encoder, whatever Robolectric's graphics mode), which the app's decoder has to read. */
    public static File writePicture(File file, String format, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, 0xC83C3C);
            }
        }
        assertTrue(ImageIO.write(image, format, file));
        return file;
    }

    /** A new picture file in the app's cache folder, as a gallery or file picker hands one over. */
    public static File picture(String format, int width, int height) throws Exception {
        return writePicture(File.createTempFile("picture", "." + format, RuntimeEnvironment.getApplication().getCacheDir()),
                format, width, height);
    }
}
