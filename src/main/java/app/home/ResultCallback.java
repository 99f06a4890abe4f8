package app.home;

/**
 * Single-method callback that delivers a loaded HomeConfig.
 */
public interface ResultCallback { void onResult(HomeConfig items); }
