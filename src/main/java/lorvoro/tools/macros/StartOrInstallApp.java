/*
 * Starts a companion app if it can be launched and otherwise opens its store page so it can be
 * installed.
 */
package lorvoro.tools.macros;

import android.content.Context;

import lorvoro.tools.linking.OtherApps;

public class StartOrInstallApp implements Runnable {
    private final OtherApps.App app;
    private final OtherApps appLinkingInfo;
    private final Context context;

    public StartOrInstallApp(OtherApps.App app, OtherApps appLinkingInfo, Context context) {
        this.app = app;
        this.appLinkingInfo = appLinkingInfo;
        this.context = context;
    }

    @Override
    public void run() {
        // Both calls throw IllegalStateException when the app has no store entry in
        // appLinkingInfo.
        if (!appLinkingInfo.launch(app, context))
            appLinkingInfo.install(app, context);
    }
}
