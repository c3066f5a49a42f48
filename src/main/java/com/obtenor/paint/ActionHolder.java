/*
 * Wraps one ActionStack as a page's undo/redo history, passing reset and stream loading through to
 * it.
 */
package com.obtenor.paint;

import com.obtenor.paint.action.Action;
import com.obtenor.paint.stream.DataReader;
import com.obtenor.paint.stream.PageStateHolder;
import com.obtenor.paint.utils.Utils;

import java.io.IOException;
import java.util.List;

public class ActionHolder implements PageStateHolder {

    /**
     * the undo/redo action stack.
     */
    private ActionStack stack;

    public ActionHolder() {
        stack = new ActionStack();
    }

    /**
     * clear all actions from stack.
     */
    public void reset() {
        stack.clear();
    }

    @Override
    public ActionHolder clone() {
        ActionHolder another = new ActionHolder();
        // ActionStack.clone copies the list and index but shares the Action objects, so both
        // holders point at the same actions.
        another.stack = this.stack.clone();
        return another;
    }

    public ActionStack getStack() {
        return stack;
    }

    public List<Action> getActions() {
        // Returns the stack's live list, so changes made through it change the history.
        return stack.actions;
    }

    public boolean isEmpty() {
        return stack.actions.isEmpty();
    }

    @Override
    public boolean readObject(DataReader is) throws IOException {
        // A version int is read first and not checked; the stack then reads from the bytes that
        // follow it.
        byte[] buffer = new byte[4];

        //read the store file version no
        int version = Utils.readInputStreamInt(is, buffer);

        // read the stack.
        return stack.readObject(is);
    }
}
