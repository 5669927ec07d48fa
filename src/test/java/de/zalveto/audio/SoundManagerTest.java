/*
 * Plays sounds through SoundManager on the local audio system and checks them through the open
 * Clip lines of all mixers. Each playing sound gets one clip, whose master gain follows the stored
 * volume and setVolume. Clips close on stopSound and stopAll, and an unknown name is logged.
 */
package de.zalveto.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zalveto.utils.config.GenericConfig;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Needs an ALSA default device; .ci/run sets up one of type null.
 */
class SoundManagerTest
{
    @TempDir
    Path myHome;

    /**
     * Finds what is playing by scanning every mixer's source lines for open clips, without access
     * to SoundManager's own state.
     */
    static List<Clip> openClips()
    {
        List<Clip> clips = new ArrayList<>();
        for (Mixer.Info info : AudioSystem.getMixerInfo())
            for (Line line : AudioSystem.getMixer(info).getSourceLines())
                if (line instanceof Clip && line.isOpen())
                    clips.add((Clip) line);
        return clips;
    }

    static float gain(FloatControl aGain, int aVolume)
    {
        // Maps volume 0..100 linearly onto the control's gain range; for a range of -80 to 0,
        // volume 80 gives -80 + 80 / 100 * 80 = -16.
        return aGain.getMinimum() + (aGain.getMaximum() - aGain.getMinimum()) / 100.0f * aVolume;
    }

    static void waitForNoOpenClip() throws InterruptedException
    {
        // Polls up to 200 times at 10 ms, so clips may take up to two seconds to close before the
        // final assert.
        for (int i = 0; i < 200 && !openClips().isEmpty(); i++)
            Thread.sleep(10);
        assertTrue(openClips().isEmpty());
    }

    @Test
    void playsVolumesAndStopsClipsAndLogsUnknownNames() throws Exception
    {
        // Must come before the first settings load, since GenericConfig reads user.home when it
        // builds the file path.
        System.setProperty("user.home", myHome.toString());
        // Registers the volume item with default 80 in the empty settings folder, the value the
        // gain check below expects.
        GenericConfig.getInstance("SoundTest").getIntValue("SoundVolume", 80, "Lautstärke", "Lautstärke 0..100");
        SoundManager sounds = SoundManager.getInstance();

        sounds.playSound(SoundManager.NOTIFICATION);
        List<Clip> clips = openClips();
        assertEquals(1, clips.size());
        // The clip may not run yet right after playSound, so wait up to two seconds before reading
        // its gain.
        for (int i = 0; i < 200 && !clips.get(0).isRunning(); i++)
            Thread.sleep(10);
        assertTrue(clips.get(0).isRunning());
        FloatControl gain = (FloatControl) clips.get(0).getControl(FloatControl.Type.MASTER_GAIN);
        assertEquals(gain(gain, 80), gain.getValue(), 0.01);
        sounds.setVolume(20);
        // The clip that is already playing takes the new gain at once.
        assertEquals(gain(gain, 20), gain.getValue(), 0.01);
        sounds.stopSound(SoundManager.NOTIFICATION);
        waitForNoOpenClip();

        sounds.playSound(SoundManager.HELP_ME);
        sounds.playSound(SoundManager.RESCUE_ME);
        // Two different names play side by side on separate clips.
        assertEquals(2, openClips().size());
        sounds.stopAll();
        waitForNoOpenClip();

        List<String> messages = new ArrayList<>();
        Handler handler = new Handler()
        {
            public void publish(LogRecord aRecord)
            {
                messages.add(aRecord.getMessage());
            }

            public void flush()
            {
            }

            public void close()
            {
            }
        };
        Logger.getLogger(SoundManager.class.getName()).addHandler(handler);
        sounds.playSound("Unknown.wav");
        // Removed before the assert, so the shared logger keeps no test handler either way.
        Logger.getLogger(SoundManager.class.getName()).removeHandler(handler);
        assertTrue(messages.contains("no sound file in resource/sound : Unknown.wav"), messages.toString());
    }
}
