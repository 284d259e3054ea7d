/*
 * Declares the event data classes, each holding only the environment attributes it was sent with.
 * EnvironmentAttributes is a plain class without data-class equality. So two events of one type
 * are equal, and hash alike, only when they hold the very same attributes instance.
 * copy(environmentAttributes = …) returns a new event and leaves the old one as it was.
 */
package com.garsavan.internal.backend.model

/**
 * The attributes of the environment that an event was sent from.
 */
internal class EnvironmentAttributes

/** The event types; each carries the attributes of the environment it was sent from. */
internal data class PurchaseEvent(val environmentAttributes: EnvironmentAttributes) : BaseEvent()
internal data class SessionStartEvent(val environmentAttributes: EnvironmentAttributes) : BaseEvent()
/**
 * Data-class equality also checks the class, so a PurchaseEvent and an InstallEvent holding the
 * same attributes are not equal.
 */
internal data class InstallEvent(val environmentAttributes: EnvironmentAttributes) : BaseEvent()
internal data class ImpressionEvent(val environmentAttributes: EnvironmentAttributes) : BaseEvent()
internal data class CustomEvent(val environmentAttributes: EnvironmentAttributes) : BaseEvent()
internal data class FullStateUpdateEvent(val environmentAttributes: EnvironmentAttributes) : BaseEvent()
internal data class PartialStateUpdateEvent(val environmentAttributes: EnvironmentAttributes) : BaseEvent()
internal data class AdClickedEvent(val environmentAttributes: EnvironmentAttributes) : BaseEvent()
internal data class AdHiddenEvent(val environmentAttributes: EnvironmentAttributes) : BaseEvent()
internal data class AdShowFailedEvent(val environmentAttributes: EnvironmentAttributes) : BaseEvent()
internal data class BidResponseEvent(val environmentAttributes: EnvironmentAttributes) : BaseEvent()
internal data class EstimatedAdRevenueEvent(val environmentAttributes: EnvironmentAttributes) : BaseEvent()
internal data class SdkInitializeAttemptEvent(val environmentAttributes: EnvironmentAttributes) : BaseEvent()
internal data class SdkInitializeFailedEvent(val environmentAttributes: EnvironmentAttributes) : BaseEvent()
internal data class SdkInitializeCompletedEvent(val environmentAttributes: EnvironmentAttributes) : BaseEvent()
internal data class EventEvictionEvent(val environmentAttributes: EnvironmentAttributes) : BaseEvent()
