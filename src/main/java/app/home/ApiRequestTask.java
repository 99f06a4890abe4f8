/*
 * Runs a signed JSON POST and hands the outcome to a callback in two steps, using one class for
 * both. An instance built by the first constructor (mode 0) makes the request and turns any
 * exception into a fixed error text. It then posts a second instance (mode 1) to the host's
 * mainHandler, and that instance calls the callback only if the host is not loading and its
 * activity is still alive.
 */
package app.home;

import org.json.JSONObject;

public final class ApiRequestTask implements Runnable {
    public final ContentLoader host;
    public final ResultCallback2 callback;
    public final JSONObject payload;
    public final String message;
    public final int mode;

    public ApiRequestTask(ContentLoader host, String message, JSONObject payload, ResultCallback2 callback) {
        this.mode = 0;
        this.host = host;
        this.message = message;
        this.payload = payload;
        this.callback = callback;
    }

    /**
     * Argument order alone selects mode 1, and here message carries the error text rather than a
     * request path.
     */
    public ApiRequestTask(ContentLoader host, ResultCallback2 callback, JSONObject payload, String message) {
        this.mode = 1;
        this.host = host;
        this.callback = callback;
        this.payload = payload;
        this.message = message;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                String path = this.message;
                JSONObject body = this.payload;
                ContentLoader owner = this.host;
                String err = null;
                JSONObject response = null;
                try {
                    response = new HomeModel(owner.activity).signedPost(path, body, false);
                } catch (Exception e) {
                    err = "Погода временно недоступна. Попробуйте позже";
                }
                // Success gives the pair (response, null) and failure gives (null, error text).
                owner.mainHandler.post(new ApiRequestTask(owner, this.callback, response, err));
                return;
            default:
                ResultCallback2 cb = this.callback;
                JSONObject result = this.payload;
                String error = this.message;
                // A result that arrives while the host is loading again, or after the activity is
                // finishing or destroyed, is dropped without calling the callback.
                if (!this.host.loading && !this.host.activity.isFinishing() && !this.host.activity.isDestroyed()) {
                    cb.onResult(result, error);
                    return;
                }
                return;
        }
    }
}
