/* Stand-in for App Center (not available on this machine; see README): the analytics service (named in start). */
package com.microsoft.appcenter.analytics;

/**
 * Empty, unlike App Center's Analytics, which tracks events.
 */
public class Analytics {
}
