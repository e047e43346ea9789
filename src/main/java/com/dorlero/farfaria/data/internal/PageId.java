package com.dorlero.farfaria.data.internal;

/**
 * Marks an entry of the reader: the byline, a page, the end-of-book page or a subscription page.
 */
public interface PageId {
}
