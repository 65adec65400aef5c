package com.altatix.demo.live

import com.altatix.automator.live.LivePage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

// (url, loading) for each page state that has finished loading.
fun Flow<LivePage>.urlLoading(): Flow<Pair<String, Boolean>> =
    map { it.url to it.loading }
        .filter { !it.second }
