/*
 * Declares a final class with no fields or methods, so it cannot be subclassed.
 */
package com.zalmevik.news.UI.login.password;

public final class ShareMediaSwitchMap {
}
