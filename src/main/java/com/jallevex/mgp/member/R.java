package com.jallevex.mgp.member;

public final class R {
    public static final class attr {
        public static final int bgcolor=0x7f010004;
        public static final int color=0x7f010003;
        public static final int fill=0x7f010001;
        public static final int max=0x7f010000;
        public static final int padding=0x7f010005;
        public static final int width=0x7f010002;
    }
    public static final class drawable {
        public static final int button_9=0x7f020000;
        public static final int button_back_9=0x7f020001;
        public static final int button_back_f_9=0x7f020002;
        public static final int button_f_9=0x7f020003;
        public static final int buttonbackstyle=0x7f020004;
        public static final int buttonstyle=0x7f020005;
        public static final int delete=0x7f020006;
        public static final int ic_launcher=0x7f020007;
        public static final int icon=0x7f020008;
        public static final int keyboard=0x7f020009;
        public static final int mircophone=0x7f02000a;
        public static final int popupbg=0x7f02000b;
        public static final int round0=0x7f02000c;
        public static final int round1=0x7f02000d;
        public static final int waiter__00=0x7f02000e;
        public static final int waiter__01=0x7f02000f;
        public static final int waiter__02=0x7f020010;
        public static final int waiter__03=0x7f020011;
        public static final int waiter__04=0x7f020012;
        public static final int waiter__05=0x7f020013;
        public static final int waiter__06=0x7f020014;
        public static final int waiter__07=0x7f020015;
        public static final int waiter__08=0x7f020016;
        public static final int waiter__09=0x7f020017;
        public static final int waiter__10=0x7f020018;
        public static final int waiter__11=0x7f020019;
    }
    public static final class id {
        public static final int cameraPreview=0x7f070000;
        public static final int emopager=0x7f07000d;
        public static final int emopagerlayout=0x7f07000c;
        public static final int emopagetable=0x7f070002;
        public static final int hud=0x7f070010;
        public static final int input_button_cancel=0x7f070004;
        public static final int input_button_del=0x7f07000b;
        public static final int input_button_emo=0x7f070009;
        public static final int input_button_ok=0x7f070006;
        public static final int input_dummy=0x7f07000a;
        public static final int input_title=0x7f070005;
        public static final int pageindicator=0x7f07000e;
        public static final int record=0x7f07000f;
        public static final int scanText=0x7f070001;
        public static final int tableRow=0x7f070003;
        public static final int tableRow1=0x7f070008;
        public static final int textbox=0x7f070007;
    }
    public static final class layout {
        public static final int capture=0x7f030000;
        public static final int emopage=0x7f030001;
        public static final int input=0x7f030002;
        public static final int record=0x7f030003;
        public static final int waiter=0x7f030004;
    }
    public static final class raw {
        public static final int resource=0x7f040000;
        public static final int start=0x7f040001;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int button_cancel=0x7f050002;
        public static final int button_cancel1=0x7f050003;
        public static final int button_ok=0x7f050001;
        public static final int clear_complete=0x7f05000f;
        public static final int copy=0x7f05000c;
        public static final int gps_query=0x7f050008;
        public static final int gps_title=0x7f050007;
        public static final int need_sdcard=0x7f050006;
        public static final int please_select=0x7f05000b;
        public static final int record_message=0x7f050005;
        public static final int record_title=0x7f050004;
        public static final int save_success=0x7f05000e;
        public static final int scanning=0x7f050009;
        public static final int select_program=0x7f05000d;
        public static final int send=0x7f05000a;
    }
    public static final class style {
        public static final int AppTheme=0x7f060000;
        public static final int MgpPopup=0x7f060001;
    }
    public static final class styleable {
        public static final int[] MgpProgressHUD=new int[]{0x7f010000,0x7f010001,0x7f010002,0x7f010003,0x7f010004,0x7f010005};
        public static final int MgpProgressHUD_bgcolor=4;
        public static final int MgpProgressHUD_color=3;
        public static final int MgpProgressHUD_fill=1;
        public static final int MgpProgressHUD_max=0;
        public static final int MgpProgressHUD_padding=5;
        public static final int MgpProgressHUD_width=2;
    }
}
