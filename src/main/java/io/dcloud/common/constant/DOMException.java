/*
 * Shared message text for a business parameter that is not configured.
 */
package io.dcloud.common.constant;

public class DOMException {
    public static final String MSG_BUSINESS_PARAMETER_HAS_NOT = "The business parameter is not configured";
}
