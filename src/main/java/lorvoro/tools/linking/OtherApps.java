/*
 * Reads from a JSON stream which store and identifier belong to each companion app for one store
 * flavor, then routes install, launch and purchase requests through that store's strategy. parse
 * builds the map once, the private constructor wraps it, and every later call only reads it. The
 * two static name tables turn JSON keys into App and AppStore constants, so unknown keys can be
 * skipped. install, launch and purchase throw IllegalStateException for an app that has no entry,
 * so callers check isKnown first.
 */
package lorvoro.tools.linking;

import android.app.Activity;
import android.content.Context;
import android.util.JsonReader;
import android.util.Pair;

import info.welbedor.billing.payment_tools.IPurchaseState;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/** Information class with information about other apps
 */
public class OtherApps {
	/**
	 * Maps each constant's name to the constant; get returns null for unknown names, which tells
	 * parse to skip that entry.
	 */
	private static final Map<String, App> apps = new HashMap<>();
	static {
		for (App app : App.values()) {
			apps.put(app.name(), app);
		}
	}
	private static final Map<String, AppStore> appStores = new HashMap<>();
	static {
		for (AppStore appStore : AppStore.values()) {
			appStores.put(appStore.name(), appStore);
		}
	}

	public enum App {
		SDR_TOUCH_KEY,RTL2832U_DRIVER,SDR_TOUCH,AERIAL_TV,DVBT_DRIVER
	}
	/**
	 * Holds at most one store and identifier per app; an app with no entry is unknown.
	 */
	private final Map<App,Pair<AppStore,String>> map;

    /** Parses JSON input stream into the app information used by {@link lorvoro.tools.linking.OtherApps}
     * @param flavor name of the app store whose entries are read
     * @param inputStream the JSON stream
     * @return the parsed app information
     */
	static Map<App,Pair<AppStore,String>> parse(String flavor, InputStream inputStream) {
		// Expected shape is {flavor: {APP: {STORE: "id"}}}, and other flavors or unknown app and
		// store names are skipped whole. For example, with flavor "F" and
		// {"F":{"SDR_TOUCH":{"S":"x"}}}, where S names an AppStore constant, the result maps
		// SDR_TOUCH to (S, "x").
		Map<App,Pair<AppStore,String>> map = new HashMap<>();
		if (inputStream == null) {
			// Skip parsing if JSON input stream is null
			return map;
		}

		JsonReader reader = null;
		try {
			reader = new JsonReader(new InputStreamReader(inputStream));

			reader.beginObject();
			while (reader.hasNext()) {
				String key = reader.nextName();
				if (flavor.equals(key)) {
					reader.beginObject();
					while (reader.hasNext()) {
						App app = apps.get(reader.nextName());
						if (app != null) {
							reader.beginObject();
							while (reader.hasNext()) {
								AppStore appStore = appStores.get(reader.nextName());
								if (appStore != null) {
									// nextString throws on a value that is not a string, and the
									// catch below then ends parsing.
									String id = reader.nextString();
									// If one app lists several known stores, each put replaces the
									// one before, so the last store in the stream wins.
									map.put(app, new Pair<>(appStore, id));
								} else {
									reader.skipValue();
								}
							}
							reader.endObject();
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing the JsonReader also closes the wrapped reader and stream.
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return map;
	}
    public static OtherApps fromInputStream(InputStream inputStream) {
        // Reads the entries stored under the name of AppStore.THIS.
        return fromInputStream(AppStore.THIS, inputStream);
    }
	public static OtherApps fromInputStream(AppStore appStore, InputStream inputStream){
		return new OtherApps(parse(appStore.name(), inputStream));
	}
	private OtherApps(Map<App,Pair<AppStore,String>> map) {
		this.map = map;
	}
	
	/**
	 * True only when parse stored an entry for the app under a known store.
	 */
	public boolean isKnown(App app) {
		return map.containsKey(app);
	}
	
	public void install(App app,  Context context) {
		Pair<AppStore,String> appPackage = map.get(app);
		if (appPackage == null) {
			throw new IllegalStateException("Can't launch install for app " + app);
		}
		// The stored identifier is passed on as the package name to that store's own strategy.
		appPackage.first.appMarketStrategy.install(context, appPackage.second);
	}
	public void purchase(App app, Activity activity, IPurchaseState.OnPurchaseResult callback) {
		Pair<AppStore,String> appPackage = map.get(app);
		if (appPackage == null) {
			throw new IllegalStateException("Can't launch install for app " + app);
		}
        appPackage.first.appMarketStrategy.purchase(activity, appPackage.second, callback);
	}
	
	public boolean launch(App app,  Context context) {
		Pair<AppStore,String>  appPackage = map.get(app);
		if (appPackage == null) {
			throw new IllegalStateException("Can't launch app " + app);
		}
		return appPackage.first.appMarketStrategy.launch(context, appPackage.second);
	}
	
	/**
	 * Returns null for an unknown app instead of throwing.
	 */
	public AppStore getAppStoreFor(App app) {
		Pair<AppStore,String> appPackage = map.get(app);
		return appPackage != null ? appPackage.first : null;
	}
}
