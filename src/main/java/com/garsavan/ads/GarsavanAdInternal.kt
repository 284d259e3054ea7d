package com.garsavan.ads

/**
 * An ad as the SDK tracks it, whatever its format.
 */
internal interface GarsavanAdInternal
