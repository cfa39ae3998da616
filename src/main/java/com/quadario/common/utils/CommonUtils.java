package com.quadario.common.utils;

/**
 * Held by MineApplication; it has no members of its own yet.
 */
public class CommonUtils {
}
