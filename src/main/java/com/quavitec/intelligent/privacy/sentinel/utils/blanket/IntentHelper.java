/*
 * Process-wide key/value store for handing objects between screens. addObjectForKey puts an object
 * into the Hashtable of a lazily created singleton. getObjectForKey returns that object once and
 * removes it, so a second read of the same key gives null.
 */
package com.quavitec.intelligent.privacy.sentinel.utils.blanket;

import java.util.Hashtable;

public class IntentHelper {

    public Hashtable<String, Object> _hash;
    public static IntentHelper _instance;

    public IntentHelper() {
        this._hash = new Hashtable<>();
    }

    public static void addObjectForKey(Object object, String key) {
        IntentHelper ih = IntentHelper.getInstance();
        ih._hash.put(key, object);
    }

    public static Object getObjectForKey(String key) {
        IntentHelper ih = IntentHelper.getInstance();
        Object out = ih._hash.get(key);
        ih._hash.remove(key);
        return out;
    }

    public static IntentHelper getInstance() {
        if (_instance == null) {
            _instance = new IntentHelper();
        }
        return _instance;
    }
}
