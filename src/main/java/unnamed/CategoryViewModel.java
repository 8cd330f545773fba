/*
 * Immutable pairing of an optional category title with its list of child view models, with equals,
 * hashCode and toString over both fields. The constructor rejects a null children list, while the
 * title may be null.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class CategoryViewModel {
    private final String title;

    public final String getTitle() {
        return this.title;
    }

    private final List<CategoryChildViewModel> children;

    public final List<CategoryChildViewModel> getChildren() {
        return this.children;
    }

    public CategoryViewModel(String title, List<CategoryChildViewModel> children) {
        Intrinsics.checkNotNull(children, "children");
        this.title = title;
        // The list is stored as passed, so later changes to the caller's list change equals and
        // hashCode.
        this.children = children;
    }

    @Override
    public final boolean equals(Object o) {
        boolean result;
        if(this != o) {
            compare: {
                if(o instanceof CategoryViewModel) {
                    CategoryViewModel other = (CategoryViewModel) o;
                    if(Intrinsics.areEqual(this.title, other.title) && Intrinsics.areEqual(this.children, other.children)) {
                        result = true;
                        break compare;
                    }
                }

                result = false;
            }
        }
        else {
            result = true;
        }

        return result;
    }

    @Override
    public final int hashCode() {
        // The hash is 31 × the title hash plus the list hash, with 0 for a null title. For
        // example, title "A" (hash 65) with an empty list (hash 1 by the List contract) gives
        // 2016.
        int childrenHash = 0;
        int titlePart = (this.title != null?this.title.hashCode():0) * 31;
        if(this.children != null) {
            childrenHash = this.children.hashCode();
        }

        return titlePart + childrenHash;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("CategoryViewModel(title=");
        builder.append(this.title);
        builder.append(", children=");
        builder.append(this.children);
        builder.append(")");
        return builder.toString();
    }
}
