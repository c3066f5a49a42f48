/*
 * Every mutating ArrayList entry point is overridden to run the base method first and notify
 * afterwards, so the listener always sees the list already changed. Single adds and removes go to
 * the per-element callbacks. Batch operations gather the affected elements first, pass one
 * read-only copy, and send nothing when that set is empty. Only one listener is held: setting
 * another replaces it, and null turns reporting off, leaving a plain ArrayList.
 */
package com.obtenor.paint.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * A page's material list that tells one listener about every element added or removed, so the
 * manager can keep its office-material index in step. Batch changes (addAll, removeAll, clear, ...)
 * are reported once with the affected elements; a replaced element is reported as removed, then
 * its replacement as added. Changes through iterators go through remove/set/add and are reported
 * the same way. Copying a list (the constructor) reports nothing.
 */
public class MaterialList<T> extends ArrayList<T> {

    public interface OnElementChangedListener<T> {
        void onElementAdded(T element);

        void onElementRemoved(T element);

        /**
         * The helpers pass an unmodifiable copy here, so the listener cannot change elements
         * through it, and later list changes do not show in it.
         */
        void onElementsAdded(Collection elements);

        void onElementsRemoved(Collection elements);
    }

    private OnElementChangedListener<T> listener;

    public MaterialList() {
        super();
    }

    public MaterialList(Collection<? extends T> c) {
        super(c);
    }

    public void setOnElementChangedListener(OnElementChangedListener<T> listener) {
        this.listener = listener;
    }

    private void added(T e) {
        if (listener != null) {
            listener.onElementAdded(e);
        }
    }

    private void removed(T e) {
        if (listener != null) {
            listener.onElementRemoved(e);
        }
    }

    private void addedAll(Collection<? extends T> c) {
        if (listener != null && !c.isEmpty()) {
            // Copying before wrapping detaches the reported batch from c, which the caller may go
            // on changing.
            listener.onElementsAdded(Collections.unmodifiableCollection(new ArrayList<>(c)));
        }
    }

    private void removedAll(Collection<? extends T> c) {
        if (listener != null && !c.isEmpty()) {
            listener.onElementsRemoved(Collections.unmodifiableCollection(new ArrayList<>(c)));
        }
    }

    @Override
    public boolean add(T t) {
        super.add(t);
        added(t);
        return true;
    }

    @Override
    public void add(int index, T element) {
        super.add(index, element);
        added(element);
    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
        // The same copy is added and reported, so the listener sees exactly the elements that went
        // in, even if c is this list or changes afterwards.
        List<T> copy = new ArrayList<>(c);
        boolean changed = super.addAll(copy);
        addedAll(copy);
        return changed;
    }

    @Override
    public boolean addAll(int index, Collection<? extends T> c) {
        List<T> copy = new ArrayList<>(c);
        boolean changed = super.addAll(index, copy);
        addedAll(copy);
        return changed;
    }

    @Override
    public T set(int index, T element) {
        T old = super.set(index, element);
        // Compared by identity: setting the same object again reports nothing, while an equal but
        // distinct object is reported as a remove and then an add.
        if (old != element) {
            removed(old);
            added(element);
        }
        return old;
    }

    @Override
    public T remove(int index) {
        T old = super.remove(index);
        removed(old);
        return old;
    }

    @Override
    public boolean remove(Object o) {
        // Goes through remove(int) so the single-element callback fires; only the first equal
        // element is removed.
        int index = indexOf(o);
        if (index < 0) {
            return false;
        }
        remove(index);
        return true;
    }

    @Override
    public void clear() {
        // The snapshot has to be taken before super.clear empties the list.
        List<T> old = new ArrayList<>(this);
        super.clear();
        removedAll(old);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        // Both bulk removals run through removeIf so that each is reported as one batch.
        return removeIf(c::contains);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return removeIf(e -> !c.contains(e));
    }

    @Override
    public boolean removeIf(Predicate<? super T> filter) {
        // The filter runs here to gather the batch and again inside super.removeIf, so it must
        // give the same answer both times, or the report and the actual removal differ.
        List<T> gone = new ArrayList<>();
        for (T e : this) {
            if (filter.test(e)) {
                gone.add(e);
            }
        }
        if (gone.isEmpty()) {
            return false;
        }
        super.removeIf(filter);
        removedAll(gone);
        return true;
    }

    @Override
    protected void removeRange(int fromIndex, int toIndex) {
        // subList is a view of this list, so it is copied before the range disappears.
        List<T> gone = new ArrayList<>(subList(fromIndex, toIndex));
        super.removeRange(fromIndex, toIndex);
        removedAll(gone);
    }

    @Override
    public void replaceAll(UnaryOperator<T> operator) {
        // Each element goes through set, so every replacement is reported as its own remove and
        // add rather than as a batch; an operator that returns the same object reports nothing.
        for (int i = 0; i < size(); i++) {
            set(i, operator.apply(get(i)));
        }
    }
}
