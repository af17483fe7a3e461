package com.landetia.vsoweb.client.model.component;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * What the desktop and its pages and modules share when they merge a client's changes and look up their pages.
 */
final class ModelSupport {

    private ModelSupport() {
    }

    /**
     * Merges the children that a client sent into the persisted ones, matched by id. A persisted child that the client
     * no longer has is removed and added to deletedEntities, unless kept says it stays. A matched child gets
     * applyChanges; every other client child goes to addCopy.
     */
    static <T> void applyChanges(List<T> persisted, List<T> client, Function<T, Long> id, Predicate<T> kept,
            BiConsumer<T, T> applyChanges, Consumer<T> addCopy, List<Object> deletedEntities) {
        final Set<Long> clientIds = new HashSet<>();
        for (T clientChild : client) {
            clientIds.add(id.apply(clientChild));
        }
        final Iterator<T> iterator = persisted.iterator();
        while (iterator.hasNext()) {
            final T child = iterator.next();
            if (!clientIds.contains(id.apply(child)) && !kept.test(child)) {
                iterator.remove();
                deletedEntities.add(child);
            }
        }
        for (T clientChild : client) {
            final T child = find(persisted, id, id.apply(clientChild));
            if (child != null) {
                applyChanges.accept(child, clientChild);
            } else {
                addCopy.accept(clientChild);
            }
        }
    }

    private static <T> T find(List<T> children, Function<T, Long> id, Long childId) {
        if (childId != null) {
            for (T child : children) {
                if (childId.equals(id.apply(child))) {
                    return child;
                }
            }
        }
        return null;
    }

    static Page findPage(List<Page> pages, String pageName) {
        for (Page page : pages) {
            if (pageName.equals(page.getPageName())) {
                return page;
            }
        }
        return null;
    }

    static int getPageBiggestOrderNumber(List<Page> pages) {
        int biggest = 0;
        for (Page page : pages) {
            biggest = Math.max(biggest, page.getOrderIndex());
        }
        return biggest;
    }
}
