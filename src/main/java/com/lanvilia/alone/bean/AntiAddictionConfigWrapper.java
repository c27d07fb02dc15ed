package com.lanvilia.alone.bean;

/**
 * A platform message from the script, {"type": "...", "data": {"wIndex": "..."}}, read with Gson.
 */
public class AntiAddictionConfigWrapper {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        /** The game's index on the platform, sent as the source gindex. */
        private String wIndex;

        public String getwIndex() {
            return wIndex;
        }
    }
}
