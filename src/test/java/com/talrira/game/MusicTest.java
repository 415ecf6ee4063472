/*
 * Checks the engine's background music on Robolectric's MediaPlayer, where one looped track is
 * expected to use a chain of three players that hand off to each other as each completes. The
 * @Before hook gives every source 60 s of media info so the shadows can prepare, and it records
 * each player created, in order, in players. The tests read each player's role from its position
 * in that list, so the order in which the code creates and rebuilds players is part of what they
 * check. Both the static Cocos2dxActivity calls and a bare Cocos2dxMusic on the application
 * context are exercised.
 */
package com.talrira.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxMusic;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    /**
     * Every MediaPlayer the code creates, in creation order; JUnit makes a new test instance per
     * method, so each test starts with an empty list.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void deviceKnowsTheMedia() {
        // the device's part: Robolectric's MediaPlayer plays what it has media info for
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Without this listener the test could not reach the players the code makes internally.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private List<MediaPlayer> sounding() {
        // Only players in state STARTED count; paused, stopped, completed and released ones are
        // left out.
        return players.stream().filter(player -> shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED).collect(Collectors.toList());
    }

    /** The device's part of a hand-off: the background player ends and the next one it is chained to starts. */
    private void handOff() {
        // Roles are read from the end of the list: third-last is the playing background player and
        // second-last the one chained after it. Each hand-off appends the rebuilt player, so the
        // next call picks the following pair.
        MediaPlayer background = players.get(players.size() - 3), next = players.get(players.size() - 2);
        // The state is set to PLAYBACK_COMPLETED before the listener runs, so the code handling
        // completion sees a finished player.
        shadowOf(background).setState(ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
        shadowOf(background).invokeCompletionListener();
        // next.start() plays the device's part of starting the chained player.
        next.start();
    }

    @Test
    public void theEnginePlaysPausesResumesAndStopsLoopingMusicFromAnAsset() throws Exception {
        Game.launch();
        Cocos2dxActivity.playBackgroundMusic("theme.ogg", true);
        // One looped play is expected to build all three players of the chain at once.
        assertEquals(3, players.size());
        assertTrue(Cocos2dxActivity.isBackgroundMusicPlaying());

        Cocos2dxActivity.pauseBackgroundMusic();
        assertFalse(Cocos2dxActivity.isBackgroundMusicPlaying());
        Cocos2dxActivity.resumeBackgroundMusic();
        assertTrue(Cocos2dxActivity.isBackgroundMusicPlaying());

        // Volume is expected to be clamped to 0..1: 1.5 reads back as 1 and -0.2 as 0, and the
        // delta of 0 demands an exact value.
        Cocos2dxActivity.setBackgroundMusicVolume(1.5f);
        assertEquals(1f, Cocos2dxActivity.getBackgroundMusicVolume(), 0);
        Cocos2dxActivity.setBackgroundMusicVolume(-0.2f);
        assertEquals(0f, Cocos2dxActivity.getBackgroundMusicVolume(), 0);

        Cocos2dxActivity.stopBackgroundMusic();
        assertFalse(Cocos2dxActivity.isBackgroundMusicPlaying());
        // After a stop, rewind is expected to start playing again.
        Cocos2dxActivity.rewindBackgroundMusic();
        assertTrue(Cocos2dxActivity.isBackgroundMusicPlaying());

        Cocos2dxActivity.end();
        assertFalse(Cocos2dxActivity.isBackgroundMusicPlaying());
        // end() must release the newest player, which takes its shadow to END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(players.size() - 1)).getState());
    }

    @Test
    public void eachHandOffOfTheLoopChainRebuildsThePlayerDueAfterTheOneStarting() {
        Cocos2dxMusic music = new Cocos2dxMusic(RuntimeEnvironment.getApplication());
        music.playBackgroundMusic("theme.ogg", true);
        // Roles follow creation order: background plays, next is chained after it, and last is due
        // after next.
        MediaPlayer background = players.get(0), next = players.get(1), last = players.get(2);

        // First hand-off: next starts, so last, the player due after it, is released and replaced
        // by newLast, made and prepared.
        shadowOf(background).invokeCompletionListener();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(last).getState());
        MediaPlayer newLast = players.get(3);
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(newLast).getState());

        // Second hand-off: newLast starts, so background, now due after it, is released.
        shadowOf(next).invokeCompletionListener();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(background).getState());

        // Third hand-off: next is released. Each hand-off makes one player, so the count is 3 + 3
        // = 6.
        shadowOf(newLast).invokeCompletionListener();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(next).getState());
        assertEquals(6, players.size());
    }

    @Test
    public void anotherTrackReleasesTheOldLoopChainAndIsChainedItselfWhenLooped() {
        Cocos2dxMusic music = new Cocos2dxMusic(RuntimeEnvironment.getApplication());
        music.playBackgroundMusic("theme.ogg", true);
        // A different track, not looped, must release the old chain's second and third players.
        music.playBackgroundMusic("/sdcard/menu.ogg", false);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(2)).getState());

        music.playBackgroundMusic("theme.ogg", true);
        // chain indexes the first player of the new three-player chain, read while those are still
        // the newest.
        int chain = players.size() - 3;
        // Preloading another track must also release the looped chain's second and third players.
        music.preloadBackgroundMusic("/sdcard/menu.ogg");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(chain + 1)).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(chain + 2)).getState());
        music.playBackgroundMusic("/sdcard/menu.ogg", true);
        // chained: when its background player ends, the player due after the next one is made
        int made = players.size();
        // The first sounding player is taken as the new chain's background player; completing it
        // must add exactly one player.
        shadowOf(sounding().get(0)).invokeCompletionListener();
        assertEquals(made + 1, players.size());
    }

    @Test
    public void afterAHandOffPlayingAgainOrResumingAfterAStopStartsNoSecondPlayer() {
        Cocos2dxMusic music = new Cocos2dxMusic(RuntimeEnvironment.getApplication());
        music.playBackgroundMusic("theme.ogg", true);
        handOff();
        // After a hand-off the playing player is no longer the chain's first one; playing the same
        // looped track again must not start another.
        music.playBackgroundMusic("theme.ogg", true);
        assertEquals(1, sounding().size());

        handOff();
        // Resuming after pause then stop is expected to leave nothing sounding.
        music.pauseBackgroundMusic();
        music.stopBackgroundMusic();
        music.resumeBackgroundMusic();
        assertEquals(0, sounding().size());
    }

    @Test
    public void aLoopWhosePlayerCouldNotBeMadeIsNotPlayingWhenPaused() {
        // the device can't make a third player
        int[] made = {0};
        // made is a one-element array so the lambda can update it; the third media info lookup
        // returns null.
        ShadowMediaPlayer.setMediaInfoProvider(source -> ++made[0] == 3 ? null : new ShadowMediaPlayer.MediaInfo(60000, 0));
        Cocos2dxMusic music = new Cocos2dxMusic(RuntimeEnvironment.getApplication());
        music.playBackgroundMusic("theme.ogg", true);
        music.pauseBackgroundMusic();
        // Even with the chain broken, pause must report that nothing is playing.
        assertFalse(music.isBackgroundMusicPlaying());
    }
}
