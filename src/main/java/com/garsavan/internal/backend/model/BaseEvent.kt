/*
 * Declares the root type for backend events and an extension that puts a given set of environment
 * attributes onto any event. The extension smart-casts the receiver to each subtype in turn and
 * calls that subtype's copy with only environmentAttributes replaced. Because the hierarchy is
 * sealed and the when has no else branch, adding a new subtype requires adding a branch here.
 */
package com.garsavan.internal.backend.model

/**
 * An event sent to the backend. Sealed, so the when in [withEnvironmentAttributes] is exhaustive.
 */
internal sealed class BaseEvent

/**
 * The result is typed as BaseEvent, so callers get back the general type and must cast again if
 * they need subtype fields.
 */
internal fun BaseEvent.withEnvironmentAttributes(attrs: EnvironmentAttributes): BaseEvent = when (this) {
    is PurchaseEvent -> copy(environmentAttributes = attrs)
    is SessionStartEvent -> copy(environmentAttributes = attrs)
    is InstallEvent -> copy(environmentAttributes = attrs)
    is ImpressionEvent -> copy(environmentAttributes = attrs)
    is CustomEvent -> copy(environmentAttributes = attrs)
    is FullStateUpdateEvent -> copy(environmentAttributes = attrs)
    is PartialStateUpdateEvent -> copy(environmentAttributes = attrs)
    is AdClickedEvent -> copy(environmentAttributes = attrs)
    is AdHiddenEvent -> copy(environmentAttributes = attrs)
    is AdShowFailedEvent -> copy(environmentAttributes = attrs)
    is BidResponseEvent -> copy(environmentAttributes = attrs)
    is EstimatedAdRevenueEvent -> copy(environmentAttributes = attrs)
    is SdkInitializeAttemptEvent -> copy(environmentAttributes = attrs)
    is SdkInitializeFailedEvent -> copy(environmentAttributes = attrs)
    is SdkInitializeCompletedEvent -> copy(environmentAttributes = attrs)
    is EventEvictionEvent -> copy(environmentAttributes = attrs)
}
