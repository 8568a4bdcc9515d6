package androidx.lifecycle.e0;

/**
 * Inlined into callers at compile time; changing it requires rebuilding them.
 */
public final class a {
    // Resource id of the view tag that holds the view's lifecycle owner.
    public static final int view_tree_lifecycle_owner = 2131231381;
}
