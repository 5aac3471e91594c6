package kr.co.zalvevik.eversafe;

/**
 * R 값 참조를 위한 JAVA 코드
 *
 */
public final class R {
    private R() {
    }

    /**
     * app</br>
     * 앱 명칭
     *
     */
    public static final class string {
        public static final int app_name = 0x7f0c0083;

        private string() {
        }
    }

    /**
     * Layout</br>
     * 레이아웃<br/>
     * Toast Layout
     *
     */
    public static final class layout {
        public static final int es_toast = 0x7f0a005f;

        private layout() {
        }
    }

    /**
     * Resource ID</br>
     * 리소스 ID 값
     *
     */
    public static final class id {
        public static final int es_toast_layout = 0x7f0800c8;
        public static final int text = 0x7f08024f;

        private id() {
        }
    }

    /**
     * Drawable</br>
     * 리소스 ID 값<br/>
     * icon - 정보 제공을 위한 아이콘<br/>
     * toast_bg - toast 백그라운드
     *
     */
    public static final class drawable {
        public static final int es_icon_y_y = 0x7f07010a;
        public static final int es_y_y = 0x7f07010b;
        public static final int ic_launcher_background = 0x7f070137;
        public static final int toast_bg = 0x7f070325;

        private drawable() {
        }
    }
}
