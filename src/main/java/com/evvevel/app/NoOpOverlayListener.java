/*
 * Listener that ignores every overlay controller callback.
 */
package com.evvevel.app;

class NoOpOverlayListener implements LocalVideoOverlayController.Listener { public void onChanged(LocalVideoOverlayController c){} public void onStopped(LocalVideoOverlayController c,boolean d){} }
