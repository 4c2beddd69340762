package com.selvolio.mobile.cau;

public final class R {
    public static final class array {
        public static final int ServerIPs=0x7f070000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int app=0x7f020000;
        public static final int app_zgny=0x7f020001;
        public static final int butten_pressed=0x7f020002;
        public static final int butten_unpress=0x7f020003;
        public static final int dark_dot=0x7f020004;
        public static final int dot=0x7f020005;
        public static final int guide_350_01=0x7f020006;
        public static final int guide_350_02=0x7f020007;
        public static final int guide_350_03=0x7f020008;
        public static final int guide_350_04=0x7f020009;
        public static final int splash=0x7f02000a;
        public static final int start_btn=0x7f02000b;
        public static final int white_dot=0x7f02000c;
    }
    public static final class id {
        public static final int ll=0x7f080002;
        public static final int meas_start_btn=0x7f080000;
        public static final int viewpager=0x7f080001;
    }
    public static final class layout {
        public static final int first=0x7f030000;
        public static final int forth=0x7f030001;
        public static final int guide=0x7f030002;
        public static final int main=0x7f030003;
        public static final int second=0x7f030004;
        public static final int splash=0x7f030005;
        public static final int third=0x7f030006;
    }
    public static final class raw {
        public static final int androidpn=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f060001;
        public static final int developmentmodel=0x7f060002;
        public static final int downloadAppIP=0x7f06000b;
        public static final int errcode_cancel=0x7f060008;
        public static final int errcode_deny=0x7f060009;
        public static final int errcode_success=0x7f060007;
        public static final int errcode_unknown=0x7f06000a;
        public static final int getWebData=0x7f060004;
        public static final int hello=0x7f060000;
        public static final int periodSeconds=0x7f060005;
        public static final int pushNotification=0x7f060003;
        public static final int start_btn=0x7f060006;
        public static final int university=0x7f06000c;
    }
    public static final class xml {
        public static final int config=0x7f040000;
    }
}
