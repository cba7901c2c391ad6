package com.cysadex.contacts;

import io.reactivex.Observable;

/**
 * A screen with a search field; the stream gives the search text as it changes.
 */
public interface Searchable
{
    Observable<String> searchObservable();
}
