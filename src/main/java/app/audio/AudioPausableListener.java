package app.audio;

/**
 * Keeps the pages that play sound while they are shown (see AudioPausable).
 */
public interface AudioPausableListener {
}
