/*
 * A ListView that pairs the list's own check state with a support-library ActionMode the caller
 * stores through setActionMode. While a mode is stored, taps toggle items without firing the
 * regular item click listener, report each change to the compat listener, and finish the mode once
 * nothing is checked.
 */
package com.brimeno.android.compat;

import android.content.Context;
import android.support.v7.view.ActionMode;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class CompatListView extends ListView {

    private CompatMultiChoiceModeListener compatMultiChoiceModeListener;

    /**
     * Non-null means editing; only setActionMode changes it, so finishing the mode leaves it set.
     */
    protected ActionMode actionMode;

    public CompatListView(Context context) {
        this(context, null);
    }

    public CompatListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns false when no mode is stored.
     */
    public boolean finishActionMode() {
        boolean actionModeFinished = false;
        if (actionMode != null) {
            actionMode.finish();
            actionModeFinished = true;
        }
        return actionModeFinished;
    }

    public ActionMode getActionMode() {
        return actionMode;
    }

    /**
     * The sparse array can hold positions mapped to false, so only true entries are kept, e.g.
     * {2:true, 5:false} gives [2].
     */
    public Integer[] getCompatCheckedItemPositions() {
        SparseBooleanArray items = getCheckedItemPositions();
        List<Integer> checkedItems = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            int key = items.keyAt(i);
            if (items.get(key)) {
                checkedItems.add(key);
            }
        }
        return checkedItems.toArray(new Integer[0]);
    }

    public CompatMultiChoiceModeListener getCompatMultiChoiceModeListener() {
        return compatMultiChoiceModeListener;
    }

    public boolean isEditing() {
        return (actionMode != null);
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        boolean handled;
        if (isEditing()) {
            // Suppress the regular click listener while items are being checked in action mode
            AdapterView.OnItemClickListener itemClickListener = getOnItemClickListener();
            // Clearing the listener lets the superclass still toggle the checked state while
            // skipping the regular click callback.
            setOnItemClickListener(null);
            try {
                handled = super.performItemClick(view, position, id);
                invalidateViews();
                if (compatMultiChoiceModeListener != null) {
                    compatMultiChoiceModeListener.onItemCheckedStateChanged(position, id, isItemChecked(position));
                }
            } finally {
                // Restored in finally so an exception from the callback cannot leave the listener
                // removed.
                setOnItemClickListener(itemClickListener);
            }
            // Unchecking the last item, e.g. checked positions going from [3] to [], finishes the
            // mode.
            if ((actionMode != null) && (getCompatCheckedItemPositions().length < 1)) {
                actionMode.finish();
            }
        } else {
            handled = super.performItemClick(view, position, id);
        }
        return handled;
    }

    public void setActionMode(ActionMode actionMode) {
        this.actionMode = actionMode;
    }

    public void setCompatMultiChoiceModeListener(CompatMultiChoiceModeListener compatMultiChoiceModeListener) {
        this.compatMultiChoiceModeListener = compatMultiChoiceModeListener;
    }

    /**
     * Adds a per-item check notification to the ActionMode callbacks.
     */
    public interface CompatMultiChoiceModeListener extends ActionMode.Callback {

        public void onItemCheckedStateChanged(int position, long id, boolean checked);

    }
}
