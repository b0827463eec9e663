/*
 * Adapts a DOM NodeList to Iterable, so XML children can be walked in a for-each loop.
 */
package com.pelrorio.vast.utils;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Lets a NodeList be walked with a for-each loop.
 */
public class NodeListWrapper implements Iterable<Node> {
    private final NodeList list;

    public NodeListWrapper(NodeList list) {
        this.list = list;
    }

    @Override
    public Iterator<Node> iterator() {
        // Each call makes a fresh iterator with its own index, so two loops over the same wrapper
        // do not disturb each other.
        return new Iterator<Node>() {
            private int index = 0;

            @Override
            public boolean hasNext() {
                // The length is read on every call, so a live NodeList that changes during the
                // loop is followed as it changes.
                return index < list.getLength();
            }

            @Override
            public Node next() {
                if (!hasNext()) throw new NoSuchElementException();
                return list.item(index++);
            }
        };
    }
}
