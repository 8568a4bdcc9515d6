/*
 * A chaining builder for a JSONObject; put rethrows org.json's checked JSONException unchecked, as
 * IllegalArgumentException.
 */
package org.cocos2dx.javascript.wrapper.js;

import org.json.JSONException;
import org.json.JSONObject;

public class Json {

    public static class ObjectBuilder {
        private final JSONObject object = new JSONObject();

        public ObjectBuilder put(String key, Object value) {
            try {
                object.put(key, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }

        /**
         * Returns the builder's own object, so later puts still change it.
         */
        public JSONObject build() {
            return object;
        }
    }
}
