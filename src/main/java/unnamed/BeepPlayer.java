/*
 * Plays one of four preloaded short sounds through a SoundPool. It stops the previous sound before
 * starting a new one, so only one plays at a time. release frees the pool once the owner is done
 * with it.
 */
package unnamed;

import abs.la.LinenAssistantApp;
import abs.la.R;

import android.media.AudioManager;
import android.media.SoundPool;

public class BeepPlayer {
    private SoundPool soundPool;
    private int[] soundIds;
    private int lastStreamId;

    public BeepPlayer() {
        soundIds = new int[4];
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        soundIds[0] = soundPool.load(LinenAssistantApp.getAppContext(), R.raw.blep_40ms, 1);
        soundIds[1] = soundPool.load(LinenAssistantApp.getAppContext(), R.raw.blep_100ms, 1);
        soundIds[2] = soundPool.load(LinenAssistantApp.getAppContext(), R.raw.blep_300ms, 1);
        soundIds[3] = soundPool.load(LinenAssistantApp.getAppContext(), R.raw.blipblipblip, 1);
    }

    /**
     * soundId is an index from 0 to 3 into soundIds, in load order. Any other value throws
     * ArrayIndexOutOfBoundsException before either try block runs.
     */
    public void play(int soundId) {
        int soundValue = soundIds[soundId];
        try {
            soundPool.stop(lastStreamId);
        } catch (Exception ignored) {
        }
        try {
            lastStreamId = soundPool.play(soundValue, 1.0f, 1.0f, 1, 0, 1);
        } catch (Exception ignored) {
        }
    }

    public void release() {
        soundPool.release();
    }
}
