package com.sellelio.plugins;

public final class R {
    private R() {
    }

    public static final class layout {
        public static int tiksurfaceview = 2131427438;

        private layout() {
        }
    }

    public static final class id {
        public static int surfaceView = 2131231089;

        private id() {
        }
    }
}
