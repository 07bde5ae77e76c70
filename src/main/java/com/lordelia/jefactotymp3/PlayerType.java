/*
 * Player kinds, stored by name in preferences; STREAM is the only one.
 */
package com.lordelia.jefactotymp3;

public enum PlayerType {
    STREAM
}
