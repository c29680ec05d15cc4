/*
 * Tests the Usage plugin end to end by launching MainActivity under Robolectric and posting bridge
 * messages straight to the WebView's JavaScript interface, the way the web layer does. Each test
 * first sets up shadow state (the app-op mode, daily usage stats, usage events, and launcher or
 * installed packages) and then invokes a plugin method through call, which parses the reply the
 * bridge evaluates back into the page. The fields activity and now are reset for every test in
 * launch, and calls numbers the requests made within a test.
 */
package com.dratalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents.Event;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;
import org.robolectric.shadows.ShadowWebView;

/** Calls the Usage plugin through the bridge of a launched MainActivity, as the web layer does. */
@RunWith(RobolectricTestRunner.class)
public class UsagePluginTest {
    /**
     * One minute in milliseconds; every timestamp below is written as now minus a multiple of it.
     */
    private static final long MIN = 60_000L;
    private MainActivity activity;
    /**
     * Gives each request its own callbackId, so a reply left over from an earlier call in the same
     * test is never taken for the current one.
     */
    private int calls;
    private long now;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Read after setup, so each stat and event is placed relative to the moment the test
        // starts.
        now = System.currentTimeMillis();
    }

    /**
     * The options text is inserted into the message unquoted, so it must be a valid JSON object.
     * The method fails the test unless the reply reports success, and returns only its data
     * object.
     */
    private JSONObject call(String method, String options) throws Exception {
        String id = "call" + (++calls);
        ShadowWebView web = shadowOf(activity.getBridge().getWebView());
        ((MessageHandler) web.getJavascriptInterface("androidBridge")).postMessage("{\"type\":\"message\",\"callbackId\":\""
                + id + "\",\"pluginId\":\"Usage\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // Each round runs the main looper, checks for a reply, then sleeps 10 ms; after 1000
        // rounds (about ten seconds) the test fails.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = web.getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                // The evaluated script wraps the reply as a call argument, so the JSON is the text
                // between the first '(' and the last ')'.
                JSONObject reply = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
                assertTrue(js, reply.getBoolean("success"));
                return reply.getJSONObject("data");
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply to " + method);
    }

    /**
     * Sets the usage-stats app-op for this app's own uid and package, which the plugin's
     * permission check reads.
     */
    private void usageOp(int mode) {
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.getPackageName(), mode);
    }

    private ShadowUsageStatsManager usage() {
        return shadowOf((UsageStatsManager) activity.getSystemService(Context.USAGE_STATS_SERVICE));
    }

    /**
     * Adds one daily record whose first, last and last-used times all equal at.
     */
    private void stats(String pkg, long at, long foregroundMs) {
        usage().addUsageStats(UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder().setPackageName(pkg)
                .setFirstTimeStamp(at).setLastTimeStamp(at).setLastTimeUsed(at).setTotalTimeInForeground(foregroundMs).build());
    }

    private void event(String pkg, int type, long at) {
        usage().addEvent(EventBuilder.buildEvent().setPackage(pkg).setTimeStamp(at).setEventType(type).build());
    }

    @Test
    public void launchRegistersUsagePlugin() {
        assertTrue(activity.getBridge().getPlugin("Usage").getInstance() instanceof UsagePlugin);
    }

    @Test
    public void checkPermissionFollowsUsageOpThenRecentStats() throws Exception {
        usageOp(AppOpsManager.MODE_ALLOWED);
        assertTrue(call("checkPermission", "{}").getBoolean("granted"));
        usageOp(AppOpsManager.MODE_IGNORED);
        assertEquals(false, call("checkPermission", "{}").getBoolean("granted"));

        // With the mode at default the check falls back to recent stats. Stats accumulate, so the
        // second call sees both the 120-minute-old record, which alone does not grant, and the
        // 10-minute-old one, which does.
        usageOp(AppOpsManager.MODE_DEFAULT);
        stats("a", now - 120 * MIN, MIN);
        assertEquals(false, call("checkPermission", "{}").getBoolean("granted"));
        stats("a", now - 10 * MIN, MIN);
        assertTrue(call("checkPermission", "{}").getBoolean("granted"));
    }

    @Test
    public void openSettingsStartsUsageAccessForThisApp() throws Exception {
        assertTrue(call("openSettings", "{}").getBoolean("ok"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, started.getAction());
        assertEquals("package:com.dratalia.app", started.getDataString());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void listAppsListsEachOtherLauncherAppOnce() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // The list includes a duplicate of a and this app's own package; the expected result keeps
        // a and b once each, in order.
        for (String[] app : new String[][] {{"a", "Alpha"}, {"a", "Alpha"}, {"b", "Beta"}, {"com.dratalia.app", "Self"}}) {
            ResolveInfo ri = new ResolveInfo();
            ri.activityInfo = new ActivityInfo();
            ri.activityInfo.packageName = app[0];
            ri.activityInfo.name = app[0] + ".Main";
            ri.nonLocalizedLabel = app[1];
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(launcher, ri);
        }
        assertEquals("[{\"pkg\":\"a\",\"name\":\"Alpha\"},{\"pkg\":\"b\",\"name\":\"Beta\"}]",
                call("listApps", "{}").getJSONArray("apps").toString());
    }

    @Test
    public void summaryWithoutAccessGivesGrantedFalseAlone() throws Exception {
        usageOp(AppOpsManager.MODE_IGNORED);
        // Without access the data object holds nothing but granted false.
        assertEquals("{\"granted\":false}", call("summary", "{}").toString());
    }

    @Test
    public void summarySumsForegroundMinutesOfRequestedApps() throws Exception {
        PackageInfo alpha = new PackageInfo();
        alpha.packageName = "a";
        alpha.applicationInfo = new ApplicationInfo();
        alpha.applicationInfo.packageName = "a";
        alpha.applicationInfo.nonLocalizedLabel = "Alpha";
        shadowOf(activity.getPackageManager()).installPackage(alpha);
        stats("a", now - 30 * MIN, 10 * MIN);
        stats("b", now - 30 * MIN, 5 * MIN);
        stats("d", now - 30 * MIN, MIN);
        // The expected minutes for a are derived from events, not from the 10 stat minutes. In the
        // 2-hour window, the background at -119 with no earlier foreground counts 1 minute from
        // the window start, and -60 to -59 adds 1, giving 2.
        event("a", Event.MOVE_TO_BACKGROUND, now - 119 * MIN);
        event("a", Event.MOVE_TO_FOREGROUND, now - 60 * MIN);
        event("a", Event.MOVE_TO_BACKGROUND, now - 59 * MIN);
        // d is still in the foreground, so only 15 seconds count, which gives 0 minutes. b has
        // stats but no events and is expected to be left out. lastAt comes from the stat time, and
        // a name falls back to the package when no label is installed.
        event("d", Event.MOVE_TO_FOREGROUND, now - MIN / 4);

        JSONObject data = call("summary", "{\"hours\":2,\"pkgs\":[\"a\",\"b\",\"d\"]}");
        assertTrue(data.getBoolean("granted"));
        assertEquals("[{\"pkg\":\"a\",\"minutes\":2,\"lastAt\":" + (now - 30 * MIN) + ",\"name\":\"Alpha\"},"
                + "{\"pkg\":\"d\",\"minutes\":0,\"lastAt\":" + (now - 30 * MIN) + ",\"name\":\"d\"}]",
                data.getJSONArray("apps").toString());
    }

    @Test
    public void summaryWithoutPkgsStillGivesActiveTimesFromScreenAndForegroundEvents() throws Exception {
        event("a", Event.MOVE_TO_BACKGROUND, now - 50 * MIN);
        event("a", Event.MOVE_TO_FOREGROUND, now - 45 * MIN);
        event("a", Event.SCREEN_INTERACTIVE, now - 40 * MIN);
        event("a", Event.SCREEN_INTERACTIVE, now - 20 * MIN);
        event("a", Event.SCREEN_NON_INTERACTIVE, now - 10 * MIN);
        event("a", Event.MOVE_TO_BACKGROUND, now - 5 * MIN);

        JSONObject data = call("summary", "{}");
        assertEquals(0, data.getJSONArray("apps").length());
        // The first active time is the first foreground at -45, not the earlier background at -50.
        assertEquals(now - 45 * MIN, data.getLong("firstActiveAt"));
        // The last active time is the screen turning non-interactive at -10, not the background at
        // -5, and the two SCREEN_INTERACTIVE events count as two unlocks.
        assertEquals(now - 10 * MIN, data.getLong("lastActiveAt"));
        assertEquals(2, data.getInt("unlocks"));
    }
}
