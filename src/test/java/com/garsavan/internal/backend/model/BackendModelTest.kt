/*
 * Checks that withEnvironmentAttributes replaces only an event's attributes, and that
 * ConfigDeviceInfo decodes with defaults and survives a JSON round trip.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class BackendModelTest {

    @Test
    fun withEnvironmentAttributesReplacesOnlyTheAttributes() {
        val old = EnvironmentAttributes()
        val new = EnvironmentAttributes()
        val purchase = PurchaseEvent(old)
        val eviction = EventEvictionEvent(old)

        assertSame(new, (purchase.withEnvironmentAttributes(new) as PurchaseEvent).environmentAttributes)
        assertSame(new, (eviction.withEnvironmentAttributes(new) as EventEvictionEvent).environmentAttributes)
        // The original still holds the old attributes, so a new event was returned and the old one
        // was not changed.
        assertSame(old, purchase.environmentAttributes)
    }

    @Test
    fun configDeviceInfoJson() {
        val partial = Json.decodeFromString<ConfigDeviceInfo>(
            """{"timezone":"UTC","locale":"en_US","garsavanAndroidSdk":"1.0","appVersion":"2.3"}"""
        )
        assertNull(partial.countryCode)
        // An absent countryCode decodes to null and an absent platform to android.
        assertEquals("android", partial.platform)

        val full = ConfigDeviceInfo("Europe/Paris", "fr_FR", "1.0", "2.3", "FR", "ios")
        // Encoding and then decoding gives an object equal to the original.
        assertEquals(full, Json.decodeFromString<ConfigDeviceInfo>(Json.encodeToString(full)))
    }
}
