/* Stand-in for Braze (not available on this machine; see README): push subscription states. */
package com.braze.enums;

/**
 * The Braze enum also has OPTED_IN, which this stub lacks.
 */
public enum NotificationSubscriptionType {
    SUBSCRIBED, UNSUBSCRIBED
}
