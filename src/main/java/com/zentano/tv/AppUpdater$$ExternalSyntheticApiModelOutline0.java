/*
 * Declares an empty final class with no members or behaviour.
 */
package com.zentano.tv;

public final class AppUpdater$$ExternalSyntheticApiModelOutline0 {
}
