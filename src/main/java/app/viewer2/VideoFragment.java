/*
 * Plays one video file from the inherited fileUri in an ExoPlayer shown inside a StyledPlayerView,
 * and keeps its position and play flag across lifecycle changes and saved state. onCreate builds
 * the player and reads any saved position, and onCreateView binds the views and loads the media.
 * The player is released in onPause on API 23 and below, or in onStop above it, and rebuilt in
 * onResume or onStart to match. While resumed, the fragment sits in the adapter's audiosPausables
 * list so the adapter can call pausePlayer on it.
 */
package app.viewer2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.ixnolio.simplestgallery.R;
import com.ixnolio.simplestgallery.adapters.MediaVisualizadorAdapter;

import app.audio.AudioPausable;
import app.audio.AudioPausableListener;

public class VideoFragment extends SingleFileFragment implements AudioPausable {
    //VARIABLES PLAYER
    public ExoPlayer player;
    public StyledPlayerView playerView;
    public long playbackPosition;
    public boolean playWhenReady;
    public AudioPausableListener listener;
    public ImageView playIcon;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.visualizador_media_video, container, false);
        if (layout != null) {
            playerView = layout.findViewById(R.id.videoGaleriaVisualizador);
            playIcon = layout.findViewById(R.id.iconoPlayVideo);
            playerView.setVisibility(View.VISIBLE);
            // Attaches the player built in onCreate, which is null if no context was available
            // then.
            playerView.setPlayer(player);
            playerView.setShowNextButton(false);
            playerView.setShowFastForwardButton(false);
            playerView.setShowPreviousButton(false);
            playerView.setShowRewindButton(false);
            playerView.setShowVrButton(false);
            playerView.setShowShuffleButton(false);
            playerView.setShowSubtitleButton(false);

            //listener para controlar que se reproduzca sin necesidad de poner pausa en la vista.
            playerView.setOnClickListener(view -> {
                ExoPlayer currentPlayer = player;
                // Toggles playback: a player already set to play is paused, and anything else is
                // set to play.
                boolean playWhenReady = !(currentPlayer != null && currentPlayer.getPlayWhenReady());
                playIcon.setVisibility(View.INVISIBLE);
                if (currentPlayer != null) {
                    currentPlayer.setPlayWhenReady(playWhenReady);
                }
            });

            //inicializamos el reproductor con el video
            initializePlayer();
        }
        return layout;
    }


    @Override
    public void onPause() {
        // 1L marks "no position to keep", and onSaveInstanceState checks for that value.
        playbackPosition = player != null ? player.getCurrentPosition() : 1L;
        playWhenReady = player != null && player.getPlayWhenReady();
        if (player != null) {
            playIcon.setVisibility(View.INVISIBLE);
            player.setPlayWhenReady(false);
        }
        // On API 23 and below the player is released here, not in onStop, which pairs with the
        // rebuild in onResume.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M){
            releasePlayer();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Drops references to the listener, views and player so nothing holds the destroyed view
        // hierarchy.
        listener = null;
        if (playIcon != null) {
            playIcon.setImageDrawable(null);
        }
        playIcon = null;
        if (playerView != null) {
            playerView.setPlayer(null);
        }
        playerView = null;
        player = null;
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
            releasePlayer();
        }
        // Leaves the adapter's list so the adapter no longer calls pausePlayer on a stopped
        // fragment.
        if (listener != null) {
            ((MediaVisualizadorAdapter) listener).audiosPausables.remove(this);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // A position of 1L is not saved, so onCreate falls back to its defaults of 1L and paused.
        if (playbackPosition != 1L) {
            outState.putLong("posicionVideo", playbackPosition);
            outState.putBoolean("estadoReproduccionVideo", playWhenReady);
        }
        // The URI is saved only when flagged as updated, so other cases keep whatever fileUri the
        // base class sets up.
        if (uriUpdated) {
            outState.putParcelable("uriFichero", fileUri);
            outState.putBoolean("flagUriActualizada", uriUpdated);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (player == null) {
            // Above API 23 the player is released in onStop and rebuilt here; on 23 and below
            // that pairing is onPause and onResume.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
                createPlayer();
                if (playerView != null) {
                    playerView.setPlayer(player);
                }
                initializePlayer();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null player here means onPause released it; the SDK check keeps this path from also
        // rebuilding what onStart handles above API 23.
        if (player == null) {
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M) {
                createPlayer();
                if (playerView != null) {
                    playerView.setPlayer(player);
                }
                initializePlayer();
            }
        }
        if (listener != null) {
            MediaVisualizadorAdapter adaptador = (MediaVisualizadorAdapter) listener;
            // The contains check stops repeated resumes from adding the same fragment twice.
            if (!adaptador.audiosPausables.contains(this)) {
                adaptador.audiosPausables.add(this);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createPlayer();
        // Defaults for a fresh start: position 1 ms and paused, replaced below only when a saved
        // position exists.
        playbackPosition = 1L;
        playWhenReady = false;
        if (savedInstanceState != null && savedInstanceState.containsKey("posicionVideo")) {
            playbackPosition = savedInstanceState.getLong("posicionVideo", 1);
            if (savedInstanceState.containsKey("estadoReproduccionVideo")) {
                playWhenReady = savedInstanceState.getBoolean("estadoReproduccionVideo", false);
            }
        }
    }

    /**
     * Pauses, seeks to playbackPosition, then applies the saved play flag, so playback never runs
     * from the old position before the seek. It needs playIcon to be non-null, which
     * initializePlayer checks before calling.
     */
    public final void restorePlayerState(@NonNull ExoPlayer player) {
        player.setPlayWhenReady(false);
        player.seekTo(playbackPosition);
        playIcon.setVisibility(View.INVISIBLE);
        player.setPlayWhenReady(playWhenReady);
    }

    public void setListener(AudioPausableListener listener) {
        this.listener = listener;
    }

    @Override
    public void pausePlayer() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    public final void createPlayer() {
        Context context = getContext();
        if (context != null) {
            ExoPlayer.Builder exoPlayerBuilder = new ExoPlayer.Builder(context);
            ExoPlayer exoPlayer = exoPlayerBuilder.build();
            player = exoPlayer;
            // The listener writes back into the fragment's fields, so its state outlives the
            // player instance it was added to.
            exoPlayer.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    // When the video ends, the fields reset to 1 ms and paused, and
                    // restorePlayerState rewinds to the start and waits for a tap.
                    if (playbackState == Player.STATE_ENDED) {
                        playbackPosition = 1L;
                        playWhenReady = false;
                        if (player != null) {
                            restorePlayerState(player);
                        }
                    }
                }

                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    // Keeps the screen awake only while the video is actually playing.
                    playerView.setKeepScreenOn(isPlaying);
                }

            });
        }
    }

    /**
     * Loads fileUri into the player and restores position and play flag. It does nothing unless
     * the context, player, playIcon (set only once the view exists) and fileUri are all present.
     * That lets onStart or onResume call it safely before onCreateView, which then makes the real
     * call.
     */
    public final void initializePlayer() {
        Context context = getContext();
        if (context != null) {
            if (player != null) {
                if (playIcon != null) {
                    if (fileUri != null) {
                        // A progressive source reads the whole file through a DefaultDataSource,
                        // which covers local content URIs as well as network ones.
                        ProgressiveMediaSource.Factory fMediaSource = new ProgressiveMediaSource.Factory(new DefaultDataSource.Factory(context));
                        MediaItem item;
                        MediaItem.Builder mediaItemBuilder = new MediaItem.Builder();
                       item = mediaItemBuilder.setUri(fileUri).build();
                        MediaSource mediaSource = fMediaSource.createMediaSource(item);
                        player.setMediaSource(mediaSource);
                        player.prepare();
                        if (player != null) {
                            restorePlayerState(player);
                        }
                    }
                }
            }
        }
    }

    /**
     * Setting player to null after release is what makes onStart or onResume build a fresh one.
     */
    public final void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

}
