package com.calneNor;

/** Marks a component that keeps an audio cache. */
interface CacheListener {
}
