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

@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void deviceKnowsTheMedia() {
        // the device's part: Robolectric's MediaPlayer plays what it has media info for
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @Test
    public void theEnginePlaysPausesResumesAndStopsLoopingMusicFromAnAsset() throws Exception {
        Game.launch();
        Cocos2dxActivity.playBackgroundMusic("theme.ogg", true);
        assertEquals(3, players.size());
        assertTrue(Cocos2dxActivity.isBackgroundMusicPlaying());

        Cocos2dxActivity.pauseBackgroundMusic();
        assertFalse(Cocos2dxActivity.isBackgroundMusicPlaying());
        Cocos2dxActivity.resumeBackgroundMusic();
        assertTrue(Cocos2dxActivity.isBackgroundMusicPlaying());

        Cocos2dxActivity.setBackgroundMusicVolume(1.5f);
        assertEquals(1f, Cocos2dxActivity.getBackgroundMusicVolume(), 0);
        Cocos2dxActivity.setBackgroundMusicVolume(-0.2f);
        assertEquals(0f, Cocos2dxActivity.getBackgroundMusicVolume(), 0);

        Cocos2dxActivity.stopBackgroundMusic();
        assertFalse(Cocos2dxActivity.isBackgroundMusicPlaying());
        Cocos2dxActivity.rewindBackgroundMusic();
        assertTrue(Cocos2dxActivity.isBackgroundMusicPlaying());

        Cocos2dxActivity.end();
        assertFalse(Cocos2dxActivity.isBackgroundMusicPlaying());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(players.size() - 1)).getState());
    }

    @Test
    public void eachHandOffOfTheLoopChainRebuildsThePlayerDueAfterTheOneStarting() {
        Cocos2dxMusic music = new Cocos2dxMusic(RuntimeEnvironment.getApplication());
        music.playBackgroundMusic("theme.ogg", true);
        MediaPlayer background = players.get(0), next = players.get(1), last = players.get(2);

        shadowOf(background).invokeCompletionListener();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(last).getState());
        MediaPlayer newLast = players.get(3);
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(newLast).getState());

        shadowOf(next).invokeCompletionListener();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(background).getState());

        shadowOf(newLast).invokeCompletionListener();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(next).getState());
        assertEquals(6, players.size());
    }
}
