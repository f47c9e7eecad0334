/*
 * Read access to an ordered list of snippets, whole or by index range, with bad ranges or indexes
 * reported as runtime exceptions.
 */
package com.dorterix.nanopage.engine;

import java.util.List;

public interface ISnippetListable<T extends Snippet> {

    public abstract List<T> getSnippets();

    public abstract List<T> getSnippets(int startIndex, int endIndex)
            throws IndexOutOfBoundsException, IllegalArgumentException;

    public abstract T getSnippet(int index) throws IndexOutOfBoundsException;

    public abstract int getSnippetCount();

}
