/*
 * Hooks run when an audio sink opens and when it closes.
 */
package com.galsario.m360.platform;

public abstract class AudioCallback {
  public abstract void onOpen(AudioSink sink);
  public abstract void onClose();
}
