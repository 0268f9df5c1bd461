/*
 * Declares an empty utility class that has no members.
 */
package com.garnoria.apps.core;

public class StringUtils {
}
