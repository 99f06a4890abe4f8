package app.home;

/**
 * Single-method callback that delivers a loaded ProfileData.
 */
public interface ResultCallback { void onResult(ProfileData items); }
