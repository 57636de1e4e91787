/*
 * Checks MainActivity's behaviour under Robolectric, where no page is ever fetched, so each test
 * drives the WebViewClient callbacks by hand and then reads the error panel, the progress bar and
 * the last URL passed to loadUrl. Intents go through start, which resolves them against the
 * manifest the way the phone would before building the activity with setup. The view helpers walk
 * the decor view depth-first to find views by type or by the start of their text. Fake requests
 * come from request, and share clicks the share button and unwraps the chooser it starts.
 */
package cn.velvofen.arcade;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The page the activity is expected to fall back to whenever a link is missing or rejected.
     */
    private static final String HOME = "https://play.site.example/";
    /**
     * Its fragment holds 32 lowercase hex characters after room=, the form the tests expect to be
     * kept whole when loaded and when shared.
     */
    private static final String ROOM =
            "https://battle.site.example/game?id=7#room=0123456789abcdef0123456789abcdef";

    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    // Starts the activity the manifest resolves for the intent, as the phone would.
    private static ActivityController<MainActivity> start(Intent intent) {
        // If the manifest filters the intent out, found is null and the next line fails with
        // NullPointerException, so tests that expect rejection call resolveActivity themselves.
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0);
        assertEquals(MainActivity.class.getName(), found.activityInfo.name);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static ActivityController<MainActivity> launch() {
        return start(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("cn.velvofen.arcade"));
    }

    /**
     * Pre-order walk that appends to the caller's list, so each parent comes before its children
     * and results follow tree order.
     */
    private static <T extends View> List<T> all(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    private static <T extends View> T one(Activity activity, Class<T> type) {
        // Takes the first match in tree order and throws IndexOutOfBoundsException when there is
        // none, which fails the test.
        return all(activity.getWindow().getDecorView(), type, new ArrayList<>()).get(0);
    }

    /**
     * A prefix match lets labels carry trailing text; the first match in tree order wins, and
     * AssertionError is thrown when nothing matches.
     */
    private static TextView text(Activity activity, String start) {
        for (TextView view : all(activity.getWindow().getDecorView(), TextView.class,
                new ArrayList<>())) {
            if (view.getText().toString().startsWith(start)) {
                return view;
            }
        }
        throw new AssertionError("no text " + start);
    }

    private static String loaded(Activity activity) {
        // The shadow records what was handed to loadUrl, so this reflects the activity's choice
        // rather than any fetched page.
        return shadowOf(one(activity, WebView.class)).getLastLoadedUrl();
    }

    private static WebViewClient client(Activity activity) {
        return shadowOf(one(activity, WebView.class)).getWebViewClient();
    }

    private static boolean panel(Activity activity) {
        // The panel is found by its "can't reach the game server" message, and isShown counts it
        // as hidden when an ancestor is hidden.
        return text(activity, "暂时连不上游戏服务器").isShown();
    }

    private static boolean bar(Activity activity) {
        // Unlike panel, this reads only the bar's own visibility and ignores its ancestors.
        return one(activity, ProgressBar.class).getVisibility() == View.VISIBLE;
    }

    /**
     * Only the URL and the main-frame flag vary; every request is a GET with no redirect, no
     * gesture and no headers.
     */
    private static WebResourceRequest request(String link, boolean main) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(link); }
            public boolean isForMainFrame() { return main; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static String share(Activity activity) {
        text(activity, "分享").performClick();
        // Taking the next started activity consumes it, so repeated shares in one test each see
        // their own chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("分享游戏或好友房", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    // Job 1
    @Test
    public void launcherShowsHeaderBarAndLoadsHome() {
        MainActivity activity = launch().get();
        assertTrue(text(activity, "联机街机厅").isShown());
        assertTrue(text(activity, "大厅") instanceof Button);
        assertTrue(text(activity, "分享") instanceof Button);
        assertTrue(bar(activity));
        assertFalse(panel(activity));
        assertEquals(HOME, loaded(activity));
    }

    // Job 2
    @Test
    public void viewLinkOpensAllowedPageElseHome() {
        // The port 8443 link still resolves to MainActivity, because start asserts that, yet the
        // activity loads HOME; the other host and plain http are refused by the manifest itself.
        assertEquals(ROOM, loaded(start(view(ROOM)).get()));
        assertEquals(HOME, loaded(start(view("https://play.site.example:8443/x")).get()));
        assertNull(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view("https://other.example/"), 0));
        assertNull(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view("http://play.site.example/"), 0));
    }

    // Job 3
    @Test
    public void newIntentLoadsOnlyAllowedViewLinks() {
        ActivityController<MainActivity> controller = launch();
        controller.newIntent(view(ROOM));
        assertEquals(ROOM, loaded(controller.get()));
        // Neither a VIEW link to another host nor a SEND intent may change the page, so the last
        // load stays ROOM.
        controller.newIntent(view("https://evil.example/"));
        controller.newIntent(new Intent(Intent.ACTION_SEND, Uri.parse(HOME)));
        assertEquals(ROOM, loaded(controller.get()));
    }

    // Job 4
    @Test
    public void lobbyButtonLoadsHome() {
        MainActivity activity = start(view(ROOM)).get();
        text(activity, "大厅").performClick();
        assertEquals(HOME, loaded(activity));
    }

    // Job 5
    @Test
    public void shareSendsRoomLinkWhole() {
        assertEquals(ROOM, share(start(view(ROOM)).get()));
    }

    @Test
    public void shareReducesOtherLinksToHostAndDisallowedToHome() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        // Each breaks the room form: uppercase hex, extra text after the 32 characters, or the
        // room in the query instead of the fragment, so share is expected to cut them to scheme
        // and host.
        String[] reduced = {
                "https://battle.site.example/a#room=0123456789ABCDEF0123456789ABCDEF",
                "https://battle.site.example/a#room=0123456789abcdef0123456789abcdef&x",
                "https://battle.site.example/a?room=0123456789abcdef0123456789abcdef",
        };
        for (String link : reduced) {
            controller.newIntent(view(link));
            assertEquals("https://battle.site.example/", share(activity));
        }
        // Loading straight through the WebView skips the intent checks; on a disallowed host share
        // is expected to fall back to HOME even with a valid room fragment.
        one(activity, WebView.class).loadUrl("https://evil.example/#room=0123456789abcdef0123456789abcdef");
        assertEquals(HOME, share(activity));
    }

    // Job 6
    @Test
    public void guardCancelsDisallowedNavigationAndBlanksOtherHosts() {
        MainActivity activity = launch().get();
        WebViewClient client = client(activity);
        WebView web = one(activity, WebView.class);
        // Returning true cancels the load for a disallowed URL in both main frame and subframe,
        // while false lets an allowed one proceed; the older String overload is checked too.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://evil.example/", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://evil.example/", false)));
        assertFalse(client.shouldOverrideUrlLoading(web, request(ROOM, true)));
        assertTrue(client.shouldOverrideUrlLoading(web, "http://play.site.example/"));
        assertFalse(client.shouldOverrideUrlLoading(web, HOME));

        // Null lets the WebView fetch a subresource from an allowed host, while another host's
        // request gets a blank text/plain response in its place.
        assertNull(client.shouldInterceptRequest(web, request(ROOM, false)));
        WebResourceResponse blank =
                client.shouldInterceptRequest(web, request("https://cdn.example/a.js", false));
        assertEquals("text/plain", blank.getMimeType());

        // Starting a disallowed page is expected to show the panel and hide the bar.
        client.onPageStarted(web, "https://evil.example/", null);
        assertTrue(panel(activity));
        assertFalse(bar(activity));
    }

    // Job 7
    @Test
    public void mainFrameErrorShowsPanelAndRetryReloadsLastAcceptedUrl() {
        MainActivity activity = start(view(ROOM)).get();
        WebView web = one(activity, WebView.class);
        WebViewClient client = client(activity);
        // The allowed start becomes the last accepted URL and the disallowed start after it does
        // not replace it, so retry reloads /next.
        client.onPageStarted(web, "https://battle.site.example/next", null);
        client.onPageStarted(web, "https://evil.example/", null);
        // The error argument is null, so only the request's main-frame flag can decide that the
        // panel shows.
        client.onReceivedError(web, request("https://battle.site.example/next", true), null);
        assertTrue(panel(activity));

        text(activity, "重新连接").performClick();
        assertEquals("https://battle.site.example/next", loaded(activity));
        // Retry only calls loadUrl, so the new page start is simulated here; it hides the panel
        // and shows the bar, and finishing the page hides the bar.
        client.onPageStarted(web, "https://battle.site.example/next", null);
        assertFalse(panel(activity));
        assertTrue(bar(activity));
        client.onPageFinished(web, "https://battle.site.example/next");
        assertFalse(bar(activity));
    }

    @Test
    public void onlyMainFrameFailuresAndEverySslErrorShowThePanel() {
        MainActivity activity = launch().get();
        WebView web = one(activity, WebView.class);
        WebViewClient client = client(activity);
        // Subresource failures, whether a network error or a 503, and a main-frame 299 keep the
        // panel hidden, while a main-frame 400 shows it.
        client.onReceivedError(web, request(HOME + "a.png", false), null);
        client.onReceivedHttpError(web, request(HOME + "a.png", false),
                new WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", null, null));
        client.onReceivedHttpError(web, request(HOME, true),
                new WebResourceResponse("text/html", "UTF-8", 299, "Other", null, null));
        assertFalse(panel(activity));
        client.onReceivedHttpError(web, request(HOME, true),
                new WebResourceResponse("text/html", "UTF-8", 400, "Bad Request", null, null));
        assertTrue(panel(activity));

        // A fresh activity keeps the panel shown above from carrying over into the SSL check.
        activity = launch().get();
        boolean[] cancelled = {false};
        // The handler records cancel so the test can require that an untrusted certificate is
        // refused, never allowed to proceed, and that the panel shows.
        client(activity).onReceivedSslError(one(activity, WebView.class),
                new SslErrorHandler() {
                    @Override
                    public void cancel() {
                        cancelled[0] = true;
                    }
                },
                new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, HOME));
        assertTrue(cancelled[0]);
        assertTrue(panel(activity));
    }

    // Job 8
    @Test
    public void savedStateReopensLastAcceptedUrl() {
        ActivityController<MainActivity> controller = launch();
        // Only this simulated page start records ROOM; loadUrl was never called with it, yet the
        // saved state's "last" key holds it and recreate reloads it.
        client(controller.get()).onPageStarted(one(controller.get(), WebView.class), ROOM, null);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        assertEquals(ROOM, state.getString("last"));
        controller.recreate();
        assertEquals(ROOM, loaded(controller.get()));
    }

    // Job 9
    @Test
    public void backLeavesPanelForHomeThenWalksHistoryThenLeaves() {
        MainActivity activity = start(view(ROOM)).get();
        WebView web = one(activity, WebView.class);
        // With the panel up on ROOM, back is expected to load HOME without walking history, so
        // goBack stays at zero calls.
        client(activity).onReceivedError(web, request(ROOM, true), null);
        activity.onBackPressed();
        assertEquals(HOME, loaded(activity));
        assertEquals(0, shadowOf(web).getGoBackInvocations());

        // The panel on HOME itself falls through to history.
        client(activity).onReceivedError(web, request(HOME, true), null);
        // canGoBack is faked on the shadow: with history, back calls goBack once and the activity
        // stays; without it, back finishes the activity.
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // Job 10
    @Test
    public void destroyDestroysWebView() {
        ActivityController<MainActivity> controller = launch();
        WebView web = one(controller.get(), WebView.class);
        // Robolectric's controller needs pause and stop before destroy, following the lifecycle
        // order.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    @Test
    public void allowedTakesOnlyPlainHttpsToTheTwoHostsOnTheDefaultPort() {
        // An explicit :443 counts as the default port; null, http, a lookalike host ending in
        // another domain, another port and user info before the host are all refused.
        assertTrue(MainActivity.allowed("https://battle.site.example:443/x"));
        assertFalse(MainActivity.allowed(null));
        assertFalse(MainActivity.allowed("http://play.site.example/"));
        assertFalse(MainActivity.allowed("https://play.site.example.evil.example/"));
        assertFalse(MainActivity.allowed("https://play.site.example:8443/"));
        assertFalse(MainActivity.allowed("https://user@play.site.example/"));
    }
}
