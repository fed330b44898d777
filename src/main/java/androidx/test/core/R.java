package androidx.test.core;

public final class R {
    private R() {
    }

    public static final class id {
        public static int view_tree_lifecycle_owner = 2131298443;

        private id() {
        }
    }

    public static final class style {
        public static int WhiteBackgroundDialogTheme = 2131952559;
        public static int WhiteBackgroundTheme = 2131952560;

        private style() {
        }
    }
}
