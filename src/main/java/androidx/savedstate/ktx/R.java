package androidx.savedstate.ktx;

public final class R {
    private R() {}

    public final static class id {
        public static int view_tree_saved_state_registry_owner;
        static {
            view_tree_saved_state_registry_owner = 2131231206;
        }

        private id() {}
    }
}
