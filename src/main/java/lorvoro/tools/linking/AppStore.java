/*
 * Lists the stores, each holding a FallbackAppMarketStrategy built from a store-app URI prefix and
 * an https prefix; THIS picks the one the build uses.
 */
package lorvoro.tools.linking;

/** The stores an app can be installed and bought from; the names are the store keys of the
 * links file.
 */
public enum AppStore {
	GOOGLE_PLAY(new FallbackAppMarketStrategy("market://details?id=", "https://play.google.com/store/apps/details?id=")),
	AMAZON(new FallbackAppMarketStrategy("amzn://apps/android?p=", "https://www.amazon.com/gp/mas/dl/android?p="));

	/** The store this build is distributed through (its billing library is Google Play's). */
	public static final AppStore THIS = GOOGLE_PLAY;

	final AppMarketStrategy appMarketStrategy;

	AppStore(AppMarketStrategy appMarketStrategy) {
		this.appMarketStrategy = appMarketStrategy;
	}
}
