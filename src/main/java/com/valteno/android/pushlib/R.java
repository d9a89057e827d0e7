package com.valteno.android.pushlib;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class drawable {
        public static final int common_full_open_on_phone=0x7f02009a;
        public static final int common_ic_googleplayservices=0x7f02009b;
        public static final int common_signin_btn_icon_dark=0x7f02009c;
        public static final int common_signin_btn_icon_disabled_dark=0x7f02009d;
        public static final int common_signin_btn_icon_disabled_focus_dark=0x7f02009e;
        public static final int common_signin_btn_icon_disabled_focus_light=0x7f02009f;
        public static final int common_signin_btn_icon_disabled_light=0x7f0200a0;
        public static final int common_signin_btn_icon_focus_dark=0x7f0200a1;
        public static final int common_signin_btn_icon_focus_light=0x7f0200a2;
        public static final int common_signin_btn_icon_light=0x7f0200a3;
        public static final int common_signin_btn_icon_normal_dark=0x7f0200a4;
        public static final int common_signin_btn_icon_normal_light=0x7f0200a5;
        public static final int common_signin_btn_icon_pressed_dark=0x7f0200a6;
        public static final int common_signin_btn_icon_pressed_light=0x7f0200a7;
        public static final int common_signin_btn_text_dark=0x7f0200a8;
        public static final int common_signin_btn_text_disabled_dark=0x7f0200a9;
        public static final int common_signin_btn_text_disabled_focus_dark=0x7f0200aa;
        public static final int common_signin_btn_text_disabled_focus_light=0x7f0200ab;
        public static final int common_signin_btn_text_disabled_light=0x7f0200ac;
        public static final int common_signin_btn_text_focus_dark=0x7f0200ad;
        public static final int common_signin_btn_text_focus_light=0x7f0200ae;
        public static final int common_signin_btn_text_light=0x7f0200af;
        public static final int common_signin_btn_text_normal_dark=0x7f0200b0;
        public static final int common_signin_btn_text_normal_light=0x7f0200b1;
        public static final int common_signin_btn_text_pressed_dark=0x7f0200b2;
        public static final int common_signin_btn_text_pressed_light=0x7f0200b3;
        public static final int ic_plusone_medium_off_client=0x7f0200de;
        public static final int ic_plusone_small_off_client=0x7f0200df;
        public static final int ic_plusone_standard_off_client=0x7f0200e0;
        public static final int ic_plusone_tall_off_client=0x7f0200e1;
    }
}
