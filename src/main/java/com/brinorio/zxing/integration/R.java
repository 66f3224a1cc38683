package com.brinorio.zxing.integration;

public final class R {
    public static final class anim {
        public static final int in_form_bottom = 0x7f05000b;
        public static final int in_form_up = 0x7f05000c;
        public static final int in_from_left = 0x7f05000d;
        public static final int in_from_right = 0x7f05000e;
        public static final int out_from_bottom = 0x7f05000f;
        public static final int out_from_up = 0x7f050010;
        public static final int out_to_left = 0x7f050011;
        public static final int out_to_right = 0x7f050012;
    }
}
