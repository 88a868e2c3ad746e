package com.valrotro.jerv;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int jerv_launcher = 0x7f040006;

        private drawable() {
        }
    }

    public static final class xml {
        public static int network_security_config = 0x7f0b0000;

        private xml() {
        }
    }
}
