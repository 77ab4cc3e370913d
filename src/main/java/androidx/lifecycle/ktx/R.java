package androidx.lifecycle.ktx;

public final class R {
    private R() {}

    public final static class id {
        public static int view_tree_lifecycle_owner;
        static {
            view_tree_lifecycle_owner = 2131231205;
        }

        private id() {}
    }
}
