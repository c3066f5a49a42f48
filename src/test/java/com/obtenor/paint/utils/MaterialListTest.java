package com.obtenor.paint.utils;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class MaterialListTest {

    static class Recorder implements MaterialList.OnElementChangedListener<String> {
        final List<String> events = new ArrayList<>();

        @Override
        public void onElementAdded(String element) {
            events.add("+" + element);
        }

        @Override
        public void onElementRemoved(String element) {
            events.add("-" + element);
        }

        @Override
        public void onElementsAdded(Collection elements) {
            events.add("+" + elements);
        }

        @Override
        public void onElementsRemoved(Collection elements) {
            events.add("-" + elements);
        }
    }

    @Test
    public void everyChangeIsReported() {
        MaterialList<String> list = new MaterialList<>();
        Recorder recorder = new Recorder();
        list.setOnElementChangedListener(recorder);

        list.add("a");
        list.add(0, "b");
        list.addAll(Arrays.asList("c", "d"));
        list.remove("a");
        list.remove("missing");
        list.remove(0);
        list.set(0, "e");
        Iterator<String> it = list.iterator();
        it.next();
        it.remove();
        list.add("f");
        list.clear();

        assertEquals(Arrays.asList("+a", "+b", "+[c, d]", "-a", "-b", "-c", "+e", "-e", "+f", "-[d, f]"),
                recorder.events);
        assertEquals(0, list.size());
    }

    @Test
    public void copyingReportsNothing() {
        MaterialList<String> source = new MaterialList<>();
        source.addAll(Arrays.asList("a", "b"));
        Recorder recorder = new Recorder();
        source.setOnElementChangedListener(recorder);

        MaterialList<String> copy = new MaterialList<>(source);
        copy.setOnElementChangedListener(recorder);
        copy.removeAll(Arrays.asList("a", "x"));

        assertEquals(Arrays.asList("-[a]"), recorder.events);
        assertEquals(Arrays.asList("a", "b"), source);
        assertEquals(Arrays.asList("b"), copy);
    }
}
