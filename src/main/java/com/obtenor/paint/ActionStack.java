package com.obtenor.paint;

import com.obtenor.paint.action.Action;
import com.obtenor.paint.stream.DataReader;
import com.obtenor.paint.stream.PageStateHolder;
import com.obtenor.paint.utils.Utils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the actions of the undo/redo history.
 */

public class ActionStack implements Serializable, PageStateHolder {

    /**
     * the current position in the action list
     */
    int index = 0;
    /**
     * Read from the stream only in sub-version 2, and copied by clone.
     */
    int mode = 0;
    List<Action> actions = new ArrayList<>();

    /**
     * saved actions in stack;
     */
    List<Action> savedActions = null;
    int savedIndex = 0;

    /**
     * Example: with [A,B,C] and index 1, adding D gives [A,D,B,C] and index 2. Since 2 != 4, the
     * list is cut to [A,D], and the old redo tail B,C is dropped.
     */
    public void add(Action action) {
        // if current position is at the end of actions, auto update position.
        if (index >= actions.size()) {
            // An index past the end would make actions.add throw IndexOutOfBoundsException.
            index = actions.size();
        }

        // if add a action at the middle of actions, remove actions at the end of List.
        // it means user reject re-do history action, start new action.
        // remove actions from current position to the end.
        actions.add(index, action);
        index = index + 1;
        if (index != actions.size()) {
            //remove the action behind index.

            List<Action> tmp = new ArrayList<>();
            for (int a = 0; a < index; a++) {
                tmp.add(actions.get(a));
            }
            actions.clear();
            actions.addAll(tmp);
            index = actions.size();

        }
    }

    public boolean canRedo() {
        return index < actions.size();
    }

    public boolean canUndo() {
        return index > 0;
    }

    /**
     * Each action is freed before the list is emptied. The saved snapshot is not touched.
     */
    public void clear() {
        index = 0;

        for (Action action : actions) {
            action.free();
        }
        actions.clear();
    }

    public void discardSaved() {
        if (savedActions != null) {
            savedActions = null;
        }
    }

    /**
     * Copies the list but shares the Action objects. The saved snapshot is left null in the copy.
     */
    @Override
    protected ActionStack clone() {
        ActionStack another = new ActionStack();

        another.index = index;

        another.actions = new ArrayList<>(actions);
        another.mode = mode;

        return another;
    }

    public Action getAction(int index) {
        if (index >= 0 && index < actions.size()) {
            return actions.get(index);
        }
        return null;
    }

    public int size() {
        return actions.size();
    }

    /**
     * Returns the action at index, which is the next one redo would step over. Returns null once
     * index reaches size(), when nothing is left to redo.
     */
    public Action current() {
        if (index >= 0 && index < actions.size()) {
            return actions.get(index);
        }
        return null;
    }

    public int getIndex() {
        return index;
    }

    public boolean hasSaved() {
        return savedActions != null;
    }

    /**
     * Only moves the index forward; the action itself is not applied here.
     */
    public boolean redo() {
        if (index < actions.size()) {
            index++;
            return true;
        }
        return false;
    }

    /**
     * Replaces the list and index with the snapshot. The snapshot is dropped afterwards, so a
     * second call changes nothing.
     */
    public void restoreSaved() {
        if (savedActions != null) {
            actions.clear();
            actions.addAll(savedActions);
            index = savedIndex;
        }
        savedActions = null;
    }

    /**
     * Shallow snapshot: the list is copied, the actions are shared.
     */
    public void saveState() {
        savedActions = new ArrayList<>(actions);
        savedIndex = index;
    }

    /**
     * Only values below size() are accepted, so this cannot move to the end position that add and
     * redo reach.
     */
    public boolean setIndex(int i) {
        if (i >= actions.size()) {
            return false;
        }
        index = i;
        return true;
    }

    /**
     * Only moves the index back; the action itself is not reverted here.
     */
    public boolean undo() {
        if (index > 0) {
            index--;
            return true;
        }
        return false;
    }

    @Override
    public boolean readObject(DataReader is) throws IOException {
        byte[] buffer = new byte[4];

        //read the store file version No
        int subVersionNo = Utils.readInputStreamInt(is, buffer);

        // Other sub-versions carry no mode and leave the current value unchanged.
        if (subVersionNo == 2) {
            // version 2 stores the mode.
            mode = Utils.readInputStreamInt(is, buffer);
        }

        return true;
    }
}
