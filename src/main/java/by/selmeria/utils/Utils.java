/*
 * Turns an HTTP response body into a JSONObject, falling back to an empty object when reading or
 * parsing fails.
 */
package by.selmeria.utils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * The response's body as a JSONObject; an empty one when the body can't be read or is no JSON object.
     */
    public static JSONObject getJSONObjectFromHttpResponse(HttpResponse response) {
        try {
            // The response must not be null, so a null from RequestGet.execute has to be checked
            // first. A body such as "<html>" or a JSON array fails parsing and yields the empty
            // object.
            return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }
}
