package androidx.lifecycle.f0;

/**
 * Inlined into callers at compile time; changing it requires rebuilding them.
 */
public final class a {
    // Resource id of the view tag that holds the view's view model store owner.
    public static final int view_tree_view_model_store_owner = 2131231383;
}
