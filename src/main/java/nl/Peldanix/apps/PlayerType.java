/*
 * Single-value enum naming the streaming player kind.
 */
package nl.Peldanix.apps;

/**
 * The kind of player the screens bind. There is only the MediaPlayer-based streaming player.
 */
public enum PlayerType {
    STREAM
}
