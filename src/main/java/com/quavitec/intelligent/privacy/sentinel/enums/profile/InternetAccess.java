/*
 * Two-value internet access answer whose constants use mixed case, Yes and No.
 */
package com.quavitec.intelligent.privacy.sentinel.enums.profile;

public enum InternetAccess {
    Yes, No
}
