/*
 * Collects the key/value pairs for a general save-parameters command, with int values and string
 * values in separate maps that keep insertion order. Builder fills one instance, and build returns
 * that same instance.
 */
package com.bririrex.app.sdk.bz.devmgr.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Camera general parameters to save (DEV_GENERAL_SAVE_PARAM): int ones and string ones.
 */
public class GeneralParam {
    public Map<String, Integer> intParam = new LinkedHashMap<String, Integer>();
    public Map<String, String> strParam = new LinkedHashMap<String, String>();

    public static class Builder {
        private final GeneralParam param = new GeneralParam();

        public Builder param(String key, int value) {
            param.intParam.put(key, value);
            return this;
        }

        public Builder param(String key, String value) {
            param.strParam.put(key, value);
            return this;
        }

        /**
         * Pairs keys[i] with values[i], so values must be at least as long as keys. A repeated key
         * keeps its last value but its first position.
         */
        public Builder params(String[] keys, Integer[] values) {
            for (int i = 0; i < keys.length; i++) {
                param.intParam.put(keys[i], values[i]);
            }
            return this;
        }

        public GeneralParam build() {
            return param;
        }
    }
}
