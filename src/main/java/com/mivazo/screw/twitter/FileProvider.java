/*
 * Empty subclass of the AndroidX FileProvider; it inherits all its behaviour.
 */
package com.mivazo.screw.twitter;

public class FileProvider extends androidx.core.content.FileProvider {
}
