/*
 * Serializable device and app description; countryCode may be null, and platform falls back to
 * "android" when not supplied.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
internal data class ConfigDeviceInfo(
    val timezone: String,
    val locale: String,
    val garsavanAndroidSdk: String,
    val appVersion: String,
    val countryCode: String? = null,
    val platform: String = "android",
)
