package org.raldano.apps.bootlogo;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int motostock=0x7f020001;
        public static final int skin=0x7f020002;
    }
    public static final class id {
        public static final int image=0x7f060001;
        public static final int menu_open=0x7f060003;
        public static final int menu_save=0x7f060004;
        public static final int menu_stock=0x7f060002;
        public static final int xoom_skin=0x7f060000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class menu {
        public static final int action_bar=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int error=0x7f040010;
        public static final int error_encountered=0x7f040004;
        public static final int error_notxoom=0x7f040011;
        public static final int error_select_image=0x7f04000f;
        public static final int eula_accept=0x7f04000d;
        public static final int eula_cancel=0x7f04000e;
        public static final int eula_text=0x7f04000c;
        public static final int eula_title=0x7f04000b;
        public static final int flash_text=0x7f04000a;
        public static final int flash_title=0x7f040009;
        public static final int menu_openPicture=0x7f040007;
        public static final int menu_restoreToStock=0x7f040006;
        public static final int menu_save=0x7f040008;
        public static final int no_root=0x7f040003;
        public static final int save_image=0x7f040002;
        public static final int select_image=0x7f040001;
        public static final int successful=0x7f040005;
    }
}
