package com.teldatec.appcheck;

/**
 * 资源索引类。
 *
 * <p>Java 代码里需要引用一些“名字”（比如布局文件的 ID），
 * 这个类就是给这些名字分配数字 ID 的地方。
 */
public final class R {

    private R() { /* 不需要创建 R 类的实例 */ }

    //颜色资源
    public static final class color {
        private color() { /* 不需要创建 */ }
        public static int ink = 0x7F050063;
        public static int page = 0x7F0502F7;
        public static int card = 0x7F05002D;
        public static int line = 0x7F050065;
        public static int brand = 0x7F050021;
        public static int brand_dark = 0x7F050022;
        public static int warn_red = 0x7F05030E;
        public static int ok_green = 0x7F0502F6;
        public static int gray = 0x7F050060;
        public static int launcher_bg = 0x7F050064;
    }

    //卡片、按钮等形状资源
    public static final class drawable {
        private drawable() {}
        public static int bg_card = 0x7F07007A;
        public static int bg_btn = 0x7F070079;
        public static int bg_photo_box = 0x7F07007B;
        public static int ic_launcher = 0x7F070093;
    }

    //布局资源
    public static final class layout {
        private layout() {}
        public static int activity_login = 0x7F0B001D;
        public static int activity_register = 0x7F0B001F;
        public static int activity_main = 0x7F0B001E;

        public static int activity_inspect = 0x7F0B001C;

        public static int activity_scroll = 0x7F0B0020;

        public static int item_check = 0x7F0B0034;

        public static int dialog_signature = 0x7F0B0031;
    }

    //控件的 ID
    public static final class id {
        private id() {}
        // 登录界面的几个按钮
        public static int btnRegister = 0x7F08006E;
        public static int btnLogin    = 0x7F080069;

        public static int etHandle = 0x7F0800C4;
        public static int rbNormal = 0x7F080188;

        public static int container = 0x7F08008C;
        public static int tvWorker = 0x7F08020D;
        public static int ivSignature = 0x7F080100;
        public static int etTrade = 0x7F0800CC;
        public static int btnNewInspection = 0x7F08006C;
        public static int rbAbnormal = 0x7F080187;
        public static int btnHistory = 0x7F080068;
        public static int btnOk = 0x7F08006D;
        public static int tvGroupTitle = 0x7F080206;
        public static int llItems = 0x7F08010E;
        public static int btnLogout = 0x7F08006A;
        public static int tvDate = 0x7F080205;
        public static int btnCapture = 0x7F080065;
        public static int llPhotos = 0x7F08010F;
        public static int etRealName = 0x7F0800CA;
        public static int spCustomerUnit = 0x7F0801BB;
        public static int btnBoard = 0x7F080063;
        public static int etPassword = 0x7F0800C5;
        public static int signView = 0x7F0801B1;
        public static int tvPhotoHint = 0x7F080207;
        public static int etSolution = 0x7F0800CB;
        public static int btnSubmit = 0x7F080071;
        public static int btnClear = 0x7F080066;
        public static int etUsername = 0x7F0800CD;
        public static int btnDateRefresh = 0x7F080067;
        public static int tvTitle = 0x7F08020B;
        public static int photoBox = 0x7F08017D;
        public static int btnSign = 0x7F080070;
        public static int btnCancel = 0x7F080064;
        public static int tvProgress = 0x7F080208;
        public static int rgResult = 0x7F08018C;
        public static int tvUser = 0x7F08020C;
        public static int etPassword2 = 0x7F0800C6;
        public static int etPosition = 0x7F0800C8;
        public static int tvSigHint = 0x7F08020A;
        public static int btnBack = 0x7F080062;
        public static int etPhone = 0x7F0800C7;
        public static int tvServer = 0x7F080209;
        public static int btnMine = 0x7F08006B;
        public static int llAbnormal = 0x7F08010D;
        public static int etProblem = 0x7F0800C9;
        public static int btnSettings = 0x7F08006F;
        public static int sigBox = 0x7F0801B0;
        public static int spMaintainUnit = 0x7F0801BC;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7F0E001C;
    }

    public static final class style {
        private style() {}
        public static int Theme_AppCheck = 0x7F0F020B;
    }

    public static final class xml{
        private xml() {

        }
        public static int file_paths = 0x7F110000;
    }
}
