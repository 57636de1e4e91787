/*
 * Wraps a single WebView that may only show two fixed HTTPS game hosts, with its whole interface
 * built in code: a header with a title and two buttons, a thin progress bar, and a stage where an
 * error panel sits over the WebView. Every top-level navigation, subresource request and page
 * start is checked against allowed(). Main-frame failures swap in the error panel. The retry field
 * holds the last accepted URL; load(), onPageStarted, the retry button, saved state and back
 * handling all read or write it. The start page comes from a VIEW intent, then saved state, then
 * HOME, and onNewIntent reuses the same link() and load() path.
 */
package cn.velvofen.arcade;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;

public final class MainActivity extends Activity {

    /**
     * Fallback page; it passes allowed(), so load(HOME) always goes ahead.
     */
    private static final String HOME = "https://play.site.example/";
    private static final int BACKGROUND = 0xFF131925;
    private static final int BAR = 0xFF1C2636;
    private static final int MINT = 0xFFB5F5BA;

    private WebView web;
    private ProgressBar progress;
    private LinearLayout error;
    private LinearLayout screen;
    /**
     * Set just before each accepted load and on each allowed page start, so the retry button and
     * saved state follow the page actually shown.
     */
    private String retry = HOME;

    // Only plain HTTPS on the default port to the game hosts is allowed.
    static boolean allowed(String value) {
        if (value == null) {
            return false;
        }

        Uri uri = Uri.parse(value);
        String host = uri.getHost();

        return "https".equals(uri.getScheme())
                && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && ("play.site.example".equals(host)
                || "battle.site.example".equals(host));
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setBackgroundColor(BACKGROUND);

        // From API 35 the root pads itself by the system-bar and cutout insets so content is not
        // drawn under them. Earlier versions instead tint the bars to match the header.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            screen.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets padding = insets.getInsets(
                        WindowInsets.Type.systemBars()
                                | WindowInsets.Type.displayCutout());
                view.setPadding(
                        padding.left,
                        padding.top,
                        padding.right,
                        padding.bottom);
                return insets;
            });
        } else {
            getWindow().setStatusBarColor(BAR);
            getWindow().setNavigationBarColor(BAR);
        }

        LinearLayout header = new LinearLayout(this);
        header.setGravity(android.view.Gravity.CENTER_VERTICAL);
        header.setPadding(dp(8), 0, dp(8), 0);
        header.setBackgroundColor(BAR);

        TextView title = label("联机街机厅", 17, MINT);
        title.setPadding(dp(8), 0, 0, 0);
        // Zero width with weight 1 lets the title take whatever width the two fixed 61dp buttons
        // leave.
        header.addView(title, new LinearLayout.LayoutParams(
                0, dp(48), 1));
        title.setGravity(android.view.Gravity.CENTER_VERTICAL);

        header.addView(button("大厅", view -> load(HOME)),
                new LinearLayout.LayoutParams(dp(61), dp(48)));

        header.addView(button("分享", view -> share()),
                new LinearLayout.LayoutParams(dp(61), dp(48)));

        screen.addView(header, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));

        progress = new ProgressBar(
                this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        progress.setIndeterminateTintList(
                ColorStateList.valueOf(MINT));
        // INVISIBLE rather than GONE keeps the 3dp slot, so the WebView does not shift when
        // loading starts or stops.
        progress.setVisibility(View.INVISIBLE);
        screen.addView(progress, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(3)));

        FrameLayout stage = new FrameLayout(this);
        // Zero height with weight 1 gives the stage all height left below the 48dp header and the
        // 3dp bar.
        screen.addView(stage, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        web = new WebView(this);
        web.setBackgroundColor(BACKGROUND);
        stage.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Added to the FrameLayout after the WebView, so when visible it covers the page entirely.
        error = new LinearLayout(this);
        error.setOrientation(LinearLayout.VERTICAL);
        error.setGravity(android.view.Gravity.CENTER);
        error.setPadding(dp(28), dp(20), dp(28), dp(20));
        error.setBackgroundColor(BACKGROUND);

        TextView message = label(
                "暂时连不上游戏服务器\n检查网络后重试。", 18, Color.WHITE);
        message.setGravity(android.view.Gravity.CENTER);
        error.addView(message);

        // The lambda reads retry at click time, so it reloads the latest accepted URL, not the one
        // present at creation.
        Button retryButton = button("重新连接", view -> load(retry));
        LinearLayout.LayoutParams retryParams =
                new LinearLayout.LayoutParams(dp(144), dp(48));
        retryParams.topMargin = dp(15);
        error.addView(retryButton, retryParams);

        error.setVisibility(View.GONE);
        stage.addView(error, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(screen);

        CookieManager.getInstance()
                .setAcceptThirdPartyCookies(web, false);

        // Scripts and DOM storage are on for the game pages. File and content access, mixed
        // content, script-opened windows and multiple windows are all turned off.
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(
                WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(true);
        }

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(
                    WebView view, WebResourceRequest request) {
                String value = request.getUrl().toString();
                // Returning true cancels the navigation, so a URL failing allowed() is dropped
                // whether or not it targets the main frame.
                if (!request.isForMainFrame()) {
                    return !allowed(value);
                }
                return !allowed(value);
            }

            @Override
            public boolean shouldOverrideUrlLoading(
                    WebView view, String value) {
                // The string overload is what older API levels call; it applies the same rule.
                return !allowed(value);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                // Null lets the WebView fetch normally. Any other host gets an empty text/plain
                // body, so an outside script or image simply loads as nothing.
                if (allowed(request.getUrl().toString())) {
                    return null;
                }

                // Block requests to other hosts with an empty response.
                return new WebResourceResponse(
                        "text/plain",
                        "UTF-8",
                        new ByteArrayInputStream(new byte[0]));
            }

            @Override
            public void onPageStarted(
                    WebView view, String value, Bitmap icon) {
                // A redirect can still reach a disallowed host; stopping here and skipping the
                // retry update leaves the retry button on the last good URL.
                if (!allowed(value)) {
                    view.stopLoading();
                    failure();
                    return;
                }

                retry = value;
                error.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String value) {
                // Also runs after failed loads; it only hides the bar and leaves the error panel
                // showing.
                progress.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onReceivedError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceError webError) {
                // Only main-document failures show the panel, so a missing image or script does
                // not hide a working page.
                if (request.isForMainFrame()) {
                    failure();
                }
            }

            @Override
            public void onReceivedHttpError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceResponse response) {
                // For example, a 404 or 503 on the page itself shows the panel, while the same
                // status on a subresource is ignored.
                if (request.isForMainFrame()
                        && response.getStatusCode() >= 400) {
                    failure();
                }
            }

            @Override
            public void onReceivedSslError(
                    WebView view,
                    SslErrorHandler handler,
                    SslError sslError) {
                // Cancelling refuses the certificate, so the page never loads over it.
                handler.cancel();
                failure();
            }
        });

        // An allowed VIEW link wins over the saved "last" URL. The saved value still goes through
        // load(), which rechecks allowed().
        String start = link(getIntent());
        if (start == null && state != null) {
            start = state.getString("last");
        }
        load(start == null ? HOME : start);
    }

    private void load(String value) {
        // Disallowed targets are ignored silently, leaving the current page and panel as they are.
        if (!allowed(value)) {
            return;
        }

        error.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        // Set before loadUrl so a failure during this load retries this same URL.
        retry = value;
        web.loadUrl(value);
    }

    private void failure() {
        progress.setVisibility(View.INVISIBLE);
        error.setVisibility(View.VISIBLE);
    }

    private String link(Intent value) {
        // Only ACTION_VIEW intents count. A missing data string is null, which allowed() rejects.
        if (value == null
                || !Intent.ACTION_VIEW.equals(value.getAction())) {
            return null;
        }

        String found = value.getDataString();
        return allowed(found) ? found : null;
    }

    private void share() {
        // getUrl() can be null before any page loads; that fails allowed() and falls back to HOME.
        String value = web.getUrl();
        if (!allowed(value)) {
            value = HOME;
        }

        // Share the full link only for room invites, otherwise just the host.
        Uri uri = Uri.parse(value);
        // matches() needs the whole fragment to be "room=" plus exactly 32 lowercase hex digits.
        // Such a link is shared intact, query included. Uppercase hex, extra text, or no fragment
        // reduces it to scheme, host and a trailing slash.
        String fragment = uri.getEncodedFragment();
        if (fragment == null
                || !fragment.matches("room=[a-f0-9]{32}")) {
            value = "https://" + uri.getHost() + "/";
        }

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, value);
        startActivity(Intent.createChooser(send, "分享游戏或好友房"));
    }

    @Override
    protected void onNewIntent(Intent value) {
        super.onNewIntent(value);
        // Updates getIntent() to the newest intent. A non-VIEW or disallowed link leaves the
        // current page untouched.
        setIntent(value);
        String target = link(value);
        if (target != null) {
            load(target);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Read back in onCreate only when the launching intent carries no usable link.
        state.putString("last", retry);
        super.onSaveInstanceState(state);
    }

    @Override
    public void onBackPressed() {
        // An error on any page other than HOME jumps to HOME instead of walking history. An error
        // on HOME itself falls through to history or leaving the activity.
        if (error.getVisibility() == View.VISIBLE
                && !HOME.equals(retry)) {
            load(HOME);
        } else if (web.canGoBack()) {
            web.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The null check covers a destroy that comes before onCreate assigned the WebView.
        if (web != null) {
            web.stopLoading();
            web.destroy();
        }
        super.onDestroy();
    }

    private int dp(int value) {
        // Converts dp to pixels; at density 2.625, dp(48) rounds 126.0 to 126.
        return Math.round(
                value * getResources().getDisplayMetrics().density);
    }

    private TextView label(String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    private Button button(String value, View.OnClickListener click) {
        Button output = new Button(
                this, null, android.R.attr.borderlessButtonStyle);
        output.setText(value);
        output.setTextColor(MINT);
        output.setTextSize(15);
        output.setOnClickListener(click);
        // setMinWidth is the TextView limit and setMinimumWidth the View limit. Both plus the
        // padding are cleared so short text fits the 61dp slots.
        output.setMinWidth(0);
        output.setMinimumWidth(0);
        output.setPadding(0, 0, 0, 0);
        return output;
    }
}
