/*
 * Backs an expandable list with two structures: a list of groups in the order they were added, for
 * access by position, and a map from each group object to its list of children. Every positional
 * lookup goes from group index to group object to that group's child list, so each added group
 * must be unique and non-null. Children can only be added after their group. Subclasses supply the
 * group and child views through createGroupView and createChildView.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Expandable list adapter that keeps its groups in insertion order and a list of children per group.
 *
 * @param <T> the type of each group
 * @param <C> the type of each child within a group
 */
public abstract class ExpandableGroupAdapter<T, C> extends BaseExpandableListAdapter {
    /**
     * Hashtable rejects null keys and values, so adding a null group throws NullPointerException.
     */
    protected Map<T, List<C>> childrenByGroup = new Hashtable<>();
    protected List<T> groups = new ArrayList<>();

    @Override
    public final T getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    @Override
    public final C getChild(int groupPosition, int childPosition) {
        return childrenAt(groupPosition).get(childPosition);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private List<C> childrenAt(int groupPosition) {
        // Returns null for a group that has no entry in the map; the callers below then throw
        // NullPointerException.
        return this.childrenByGroup.get(getGroup(groupPosition));
    }

    public final List<C> childrenOf(T group) {
        return this.childrenByGroup.get(group);
    }

    @Override
    public final int getChildrenCount(int group) {
        return childrenAt(group).size();
    }

    @Override
    public final int getGroupCount() {
        return this.groups.size();
    }

    public final int totalChildCount() {
        // Sums the child counts of every group; for example, groups with 2 and 3 children give 5,
        // and an empty adapter gives 0.
        int childCount = 0;
        for (int i = 0; i < getGroupCount(); i++) {
            childCount += getChildrenCount(i);
        }
        return childCount;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return createChildView(getChild(groupPosition, childPosition), groupPosition, convertView, parent);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return createGroupView(getGroup(groupPosition), groupPosition, isExpanded, convertView, parent);
    }

    public abstract View createChildView(C child, int groupPosition, View convertView, ViewGroup parent);

    public abstract View createGroupView(T group, int groupPosition, boolean isExpanded, View convertView, ViewGroup parent);

    public final void addGroup(T group) {
        // Adding an existing group appends it to the list a second time and replaces its children
        // with a new empty list, and both positions share that list.
        this.groups.add(group);
        this.childrenByGroup.put(group, new ArrayList<C>());
    }

    public final void addChild(T group, C child) {
        // Throws NullPointerException if the group was never added with addGroup.
        childrenOf(group).add(child);
    }

    public void clear() {
        // Empties both structures together; it does not call notifyDataSetChanged.
        this.groups.clear();
        this.childrenByGroup.clear();
    }
}
