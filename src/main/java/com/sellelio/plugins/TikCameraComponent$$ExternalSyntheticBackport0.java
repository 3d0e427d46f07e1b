/*
 * Declares an empty final class with no fields or methods.
 */
package com.sellelio.plugins;

public final class TikCameraComponent$$ExternalSyntheticBackport0 {
}
