package com.sf.flat.event;

public class Events {
    public static class WXShareEvent {
        // 1: share to friend, 2: share to timeline
        public int type;
        public String callback;

        public WXShareEvent(int type, String callback) {
            this.type = type;
            this.callback = callback;
        }
    }
}
