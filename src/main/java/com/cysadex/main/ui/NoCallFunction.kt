/*
 * Maps a broadcast to an Observable: the no-calls action gives a single false, and any other
 * intent gives an empty Observable that completes with no value. In a flatMap, only that action
 * reaches downstream.
 */
package com.cysadex.main.ui

import android.content.Context
import android.content.Intent
import android.util.Pair

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

internal object NoCallFunction : Function<Pair<Context?, Intent>, ObservableSource<Boolean>> {
    override fun apply(pair: Pair<Context?, Intent>): Observable<Boolean> {
        val intent = pair.second
        if ("com.cysadex.cp.Telkomsel_12501.pjsip.NoCallsInProgress" == intent.action) {
            MainActivity.log.i("Received no calls in progress broadcast")
            return Observable.just(false)
        }
        return Observable.empty()
    }
}
