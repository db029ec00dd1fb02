/*
 * Declares an empty final class with no fields or methods.
 */
package com.garvora.chat;

public final class RekMirrorProtocol$$ExternalSyntheticBackport0 {
}
