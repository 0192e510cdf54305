/*
 * The two display themes; tapping the main screen switches Settings.COLOR_MODE between them.
 */
package de.ixdalix.blitzerwarner;

public enum ColorMode {
    DAY,
    NIGHT,
}
