package com.cysadex.global

import android.content.Context

import com.cysadex.call.frontend.CallHelper
import com.cysadex.common.BrandingUtils
import com.cysadex.common.PhoneNumbers
import com.cysadex.network.NetworkRepository
import com.cysadex.pps.SipStore

import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

/**
 * Starts Koin with the app's definitions (appContext is the application Context), stopping any
 * earlier Koin first (an application can be created more than once in one process, e.g. once per
 * Robolectric test).
 */
fun startAppKoin(appContext: Context) {
    stopKoin()
    startKoin {
        modules(module {
            single { BrandingUtils() }
            single { SipStore() }
            single { NetworkRepository(appContext) }
            single { PhoneNumbers() }
            factory { (context: Context) -> CallHelper(context) }
        })
    }
}
