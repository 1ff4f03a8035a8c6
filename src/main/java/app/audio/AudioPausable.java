package app.audio;

/**
 * A page that plays sound and can be paused from outside, as when the headset is unplugged.
 */
public interface AudioPausable {

    void pausePlayer();
}
