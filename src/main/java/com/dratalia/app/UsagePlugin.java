/*
 * Exposes Android usage-access data to the web layer as the "Usage" plugin. checkPermission and
 * summary both go through hasAccess, which reads the AppOps mode and falls back to a trial stats
 * query. openSettings sends the user to the screen where access is granted. listApps supplies
 * launchable package names that a caller can pass as pkgs to summary. summary combines daily
 * UsageStats, used only for last-used times, with one pass over the event stream for foreground
 * time and screen activity. No instance state is kept, so the methods can be called in any order.
 */
package com.dratalia.app;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * 使用情况权限（PACKAGE_USAGE_STATS）原生插件，基于 UsageStatsManager。
 */
@CapacitorPlugin(name = "Usage")
public class UsagePlugin extends Plugin {

    /**
     * Fetches the system service on every call instead of caching it.
     */
    private UsageStatsManager usm() {
        return (UsageStatsManager) getContext().getSystemService(Context.USAGE_STATS_SERVICE);
    }

    /** 是否拿到了使用情况权限（通过 AppOps 校验） */
    private boolean hasAccess() {
        // Any exception from the AppOps lookup ends in the fallback query instead of reaching the
        // caller.
        try {
            AppOpsManager appOps = (AppOpsManager) getContext().getSystemService(Context.APP_OPS_SERVICE);
            int mode;
            // From API 29 (Q), unsafeCheckOpNoThrow is used because checkOpNoThrow is deprecated
            // there; both return the mode without throwing on denial.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mode = appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        android.os.Process.myUid(), getContext().getPackageName());
            } else {
                mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        android.os.Process.myUid(), getContext().getPackageName());
            }
            // MODE_DEFAULT 无法直接判断：实际查一次使用记录，查到非空数据才视为已授权
            if (mode == AppOpsManager.MODE_DEFAULT) return checkByQuery();
            // Any other mode, such as IGNORED or ERRORED, counts as not granted.
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            // 校验出错时兜底：查询最近一小时使用记录，拿得到数据就说明已授权
            return checkByQuery();
        }
    }

    /**
     * Probes access with daily stats for the last hour (3,600,000 ms). An empty list or any
     * exception is read as no access, so an empty result counts the same as denial.
     */
    private boolean checkByQuery() {
        try {
            long now = System.currentTimeMillis();
            List<UsageStats> stats = usm().queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 3600_000L, now);
            return stats != null && !stats.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /** 查询是否已授权使用情况访问（PACKAGE_USAGE_STATS） */
    @PluginMethod
    public void checkPermission(PluginCall call) {
        // Always resolves; a denial is reported as granted:false, never as a rejection.
        JSObject ret = new JSObject();
        ret.put("granted", hasAccess());
        call.resolve(ret);
    }

    /** 跳转到系统“使用情况访问权限”设置页 */
    @PluginMethod
    public void openSettings(PluginCall call) {
        try {
            // 先尝试带本应用包名的设置页，失败再打开通用列表页
            Intent fallback = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Intent primary = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            primary.setData(Uri.parse("package:" + getContext().getPackageName()));
            primary.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                getContext().startActivity(primary);
            } catch (Exception ignored) {
                // If the fallback throws too, the outer catch rejects the call. ok:true only means
                // an activity was started, not that access was granted.
                getContext().startActivity(fallback);
            }
            JSObject ret = new JSObject();
            ret.put("ok", true);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("打不开设置页：" + e.getMessage());
        }
    }

    /** 列出设备上有启动器图标（可点开）的应用：包名 + 应用名 */
    @PluginMethod
    public void listApps(PluginCall call) {
        try {
            PackageManager pm = getContext().getPackageManager();
            Intent launcher = new Intent(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            // A package with several MAIN/LAUNCHER activities resolves once per activity. The seen
            // map keeps only the first, so each pkg appears once, with the label of its first
            // matching activity.
            List<ResolveInfo> infos = pm.queryIntentActivities(launcher, 0);
            JSArray arr = new JSArray();
            // 过滤：排除本应用 + 重复的包名
            String self = getContext().getPackageName();
            java.util.Map<String, Boolean> seen = new java.util.HashMap<>();
            for (ResolveInfo ri : infos) {
                String pkg = ri.activityInfo.packageName;
                if (pkg.equals(self) || seen.containsKey(pkg)) continue;
                seen.put(pkg, true);
                JSObject o = new JSObject();
                o.put("pkg", pkg);
                o.put("name", String.valueOf(ri.loadLabel(pm)));
                arr.put(o);
            }
            JSObject ret = new JSObject();
            ret.put("apps", arr);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("列不出应用：" + e.getMessage());
        }
    }

    /**
     * 查某些应用在最近 N 小时内的总前台时长 + 最后一次被用的时间。
     * 入参：hours（查多长时间，默认 24）、pkgs（要查的包名数组）
     * 返回：{ apps: [{pkg,name,minutes,lastAt}], lastActiveAt / firstActiveAt（事件流中最晚/最早的亮屏、前台、熄屏时间）,
     *        unlocks（亮屏次数）, now }
     */
    @PluginMethod
    public void summary(PluginCall call) {
        // Without access, only granted:false is returned, so callers must check granted before
        // reading the other fields.
        if (!hasAccess()) {
            JSObject ret = new JSObject();
            ret.put("granted", false);
            call.resolve(ret);
            return;
        }
        try {
            // hours defaults to 24. Because of 3600L, the product is computed in long; e.g.
            // hours=2 gives start = now - 7,200,000.
            int hours = call.getInt("hours", 24);
            JSArray pkgsArr = call.getArray("pkgs");
            List<String> wanted = new ArrayList<>();
            if (pkgsArr != null) {
                for (int i = 0; i < pkgsArr.length(); i++) {
                    Object v = pkgsArr.get(i);
                    // Null entries are dropped. Duplicates are kept, so a package listed twice in
                    // pkgs also appears twice in apps.
                    if (v != null) wanted.add(String.valueOf(v));
                }
            }
            long now = System.currentTimeMillis();
            long start = now - hours * 3600L * 1000L;

            UsageStatsManager usm = usm();
            PackageManager pm = getContext().getPackageManager();

            // 同一个 app 可能有多条 stats 记录，按包名取最后一次使用时间
            java.util.Map<String, Long> fgMs = new java.util.HashMap<>();
            java.util.Map<String, Long> lastAt = new java.util.HashMap<>();
            List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, start, now);
            // With an empty pkgs, lastAt stays empty. The event loop still runs, so the
            // screen-activity fields are filled even though apps is empty.
            if (stats != null && !wanted.isEmpty()) {
                for (UsageStats s : stats) {
                    if (!wanted.contains(s.getPackageName())) continue;
                    long last = s.getLastTimeUsed();
                    Long prevLast = lastAt.get(s.getPackageName());
                    if (prevLast == null || last > prevLast) lastAt.put(s.getPackageName(), last);
                }
            }

            // 手机整体使用时段：从使用事件流里取亮屏 / 应用进前台 / 熄屏（API 28+）事件的最早、最晚时间，
            // 同时数出亮屏次数
            // 同一遍事件里累计所查应用的前台时长（日桶里有窗口之前的用量，不用它）：
            // 窗口内第一条是退后台的，从 start 算起；到 now 还在前台的，算到 now
            long latest = 0;
            // A value of 0 means no qualifying event yet. If none occurs in the window, both
            // lastActiveAt and firstActiveAt are returned as 0.
            long firstActive = 0;
            int wakes = 0;
            java.util.Map<String, Long> fgSince = new java.util.HashMap<>();
            UsageEvents evs = usm.queryEvents(start, now);
            if (evs != null) {
                // One Event object is refilled by each getNextEvent, so its fields must be read
                // before the next call.
                UsageEvents.Event ev = new UsageEvents.Event();
                while (evs.hasNextEvent()) {
                    evs.getNextEvent(ev);
                    int type = ev.getEventType();
                    String p = ev.getPackageName();
                    if (type == UsageEvents.Event.MOVE_TO_FOREGROUND && wanted.contains(p)) {
                        // A repeated foreground with no background in between keeps the earlier
                        // timestamp, so the span runs from the first one.
                        if (!fgSince.containsKey(p)) fgSince.put(p, ev.getTimeStamp());
                    } else if (type == UsageEvents.Event.MOVE_TO_BACKGROUND && wanted.contains(p)) {
                        // 包名出现过，就一定在 fgSince（在前台）或 fgMs（已累计）里
                        boolean first = !fgSince.containsKey(p) && !fgMs.containsKey(p);
                        // Example with start=1000: a background at 1500 for an unseen p adds 500
                        // ms; a foreground at 2000 then a background at 2600 adds 600, giving
                        // 1100. A second background with no new foreground makes remove return
                        // null, so nothing is added.
                        Long since = first ? Long.valueOf(start) : fgSince.remove(p);
                        if (since != null) {
                            Long prevFg = fgMs.get(p);
                            fgMs.put(p, (prevFg == null ? 0L : prevFg) + ev.getTimeStamp() - since);
                        }
                    }
                    boolean isUse = type == UsageEvents.Event.SCREEN_INTERACTIVE
                            || type == UsageEvents.Event.MOVE_TO_FOREGROUND
                            || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && type == UsageEvents.Event.SCREEN_NON_INTERACTIVE);
                    // Foreground events of every package, not only the wanted ones, move latest
                    // and firstActive.
                    if (!isUse) continue;
                    long t = ev.getTimeStamp();
                    if (t > latest) latest = t;
                    if (firstActive == 0 || t < firstActive) firstActive = t;
                    // The count returned as unlocks is the number of SCREEN_INTERACTIVE events in
                    // the window.
                    if (type == UsageEvents.Event.SCREEN_INTERACTIVE) wakes++;
                }
            }
            // Packages left in fgSince are still in the foreground at the end of the window. For
            // example, a foreground at now-300000 adds 300000 ms, which is 5 minutes.
            for (java.util.Map.Entry<String, Long> open : fgSince.entrySet()) {
                Long prevFg = fgMs.get(open.getKey());
                fgMs.put(open.getKey(), (prevFg == null ? 0L : prevFg) + now - open.getValue());
            }

            JSArray arr = new JSArray();
            for (String p : wanted) {
                Long ms = fgMs.get(p);
                // Packages with no counted foreground time are omitted, so apps can be shorter
                // than pkgs.
                if (ms == null || ms <= 0) continue;
                JSObject o = new JSObject();
                o.put("pkg", p);
                // Rounds to the nearest minute: 89,999 ms is 1.49998 and gives 1, while 90,000 ms
                // is 1.5 and gives 2.
                o.put("minutes", Math.round(ms / 60000.0));
                // lastAt comes from the daily stats; a package with no stats record gets 0.
                o.put("lastAt", lastAt.containsKey(p) ? lastAt.get(p) : 0L);
                // 取包名的友好名（取不到就用包名）
                try {
                    // getApplicationInfo throws for a package that cannot be found, which lands in
                    // the catch below.
                    o.put("name", String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(p, 0))));
                } catch (Exception ignored) {
                    o.put("name", p);
                }
                arr.put(o);
            }

            JSObject ret = new JSObject();
            ret.put("granted", true);
            ret.put("apps", arr);
            ret.put("lastActiveAt", latest);
            ret.put("firstActiveAt", firstActive);
            ret.put("unlocks", wakes);
            // now is the same reference time the window was built from, so the caller can compare
            // lastAt and the active times against it.
            ret.put("now", now);
            call.resolve(ret);
        } catch (Exception e) {
            // Only failures after the access check reach here; missing access was already resolved
            // above with granted:false.
            call.reject("读使用情况失败：" + e.getMessage());
        }
    }
}
