/*
 * The start: Robolectric stands in for the phone and starts MainActivity from the intent that the
 * manifest resolves, then prints what it shows. Not a test; run it with
 * mvn -q test -Dtest=Launch [-Dlink=URL]
 */
package cn.velvofen.arcade;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric supplies the manifest and package manager, so the single test method serves only as
 * an entry point that prints and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        // An absent or empty -Dlink property selects the app's launcher intent; any other value
        // becomes a VIEW link, so the manifest's intent filters decide whether it is taken.
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
                ? RuntimeEnvironment.getApplication().getPackageManager()
                        .getLaunchIntentForPackage("cn.velvofen.arcade")
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ResolveInfo found = RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(intent, 0);
        // A null result means no activity in this manifest matches the intent, for example a link
        // whose scheme or host lies outside the filters.
        if (found == null) {
            System.out.println("No activity of the app handles " + link);
            return;
        }
        // Loading the resolved name reflectively starts whichever activity the manifest picked;
        // asSubclass throws ClassCastException if that class is not an Activity.
        Class<? extends Activity> type = Class.forName(found.activityInfo.name)
                .asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so the tree printed next is
        // the one a user would face.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("Started " + found.activityInfo.name);
        show(activity.getWindow().getDecorView());
    }

    /**
     * Walks depth-first and prints only WebViews and TextViews; isShown is false when any ancestor
     * is hidden, and other leaf views print nothing.
     */
    private static void show(View view) {
        if (view instanceof WebView) {
            System.out.println("WebView loads: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView) {
            System.out.println((view.isShown() ? "Shows: " : "Hidden: ")
                    + ((TextView) view).getText().toString().replace('\n', ' '));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                show(group.getChildAt(i));
            }
        }
    }
}
