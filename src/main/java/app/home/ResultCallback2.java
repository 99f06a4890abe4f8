/*
 * Callback that receives a JSON result or an error message.
 */
package app.home;

import org.json.JSONObject;

public interface ResultCallback2 {
    void onResult(JSONObject data, String error);
}
