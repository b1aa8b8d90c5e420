/* Stand-in for App Center (not available on this machine; see README): a crash report. */
package com.microsoft.appcenter.crashes.model;

public class ErrorReport {
}
