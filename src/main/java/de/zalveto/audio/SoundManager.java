package de.zalveto.audio;

import de.zalveto.utils.config.GenericConfig;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

/**
 * Plays sounds from the "sound" resource folder and tracks one clip per sound name. The gain
 * control is kept only for the most recently started clip.
 */
public class SoundManager
{
	private static final Logger ourLogger  = Logger.getLogger(SoundManager.class.getName());
	private static GenericConfig ourConfig = GenericConfig.getInstance();

	private static SoundManager ourInstance = null;

	public static SoundManager getInstance()
	{
		if (ourInstance == null)
		{
			ourInstance = new SoundManager();
		}
		return ourInstance;
	}

	// the listener of a stopped clip removes it from another thread
	private Map<String, Clip> mySoundMap = new ConcurrentHashMap<String, Clip>();
	private int               myVolume   = 0;

	/**
	 * no instantiation
	 */
	private SoundManager()
	{
		// The volume uses a 0..100 scale (see setVolume). Values outside that range map to gains
		// beyond the control's limits.
		myVolume = ourConfig.getIntValue("SoundVolume");
	}

	public int getVolume()
	{
		return myVolume;
	}

	/**
	 * A clip already registered under this name is stopped first, so the same sound does not
	 * overlap itself.
	 */
	public void playSound(String aSoundName)
	{
		if (mySoundMap.containsKey(aSoundName))
			stopSound(mySoundMap.get(aSoundName));
		play(aSoundName);
	}

	public void stopSound(String aSoundName)
	{
		stopSound(mySoundMap.get(aSoundName));
	}

	/**
	 * A clip is stopped only if it is a value in the map, so null or unknown clips are ignored.
	 * Stopping fires a STOP event, and the listener then closes the clip.
	 */
	private void stopSound(Clip aClip)
	{
		// stop the clip if it is known in the map
		for (Map.Entry<String, Clip> entry : mySoundMap.entrySet())
		{
			if (entry.getValue().equals(aClip))
			{
				ourLogger.info("stopping sound : " + entry.getKey());
				aClip.stop();
			}
		}
	}

	public void stopAll()
	{
		for (Clip clip : mySoundMap.values())
			stopSound(clip);
	}

	// Constants
	public final static String NOTIFICATION  = "Notification.wav";
	public final static String HELP_ME       = "HelpNotification.wav";
	public final static String RESCUE_ME     = "RescueMe.wav";

	// volume control for Clips
	private FloatControl myVolumeControl = null;

	public void play(final String aSound)
	{
		try
		{
			// For example "/sound/Notification.wav". The retry without the leading slash matches
			// ClassLoader resource names, which carry no leading slash.
			String soundFile = "/sound/" + aSound;
			URL soundURL = this.getClass().getClassLoader().getResource(soundFile);
			if (soundURL == null)
			{
				soundURL = this.getClass().getClassLoader().getResource(soundFile.substring(1));
				if (soundURL == null)
				{
					soundURL = this.getClass().getClassLoader().getResource(soundFile);
					if (soundURL == null)
					{
						soundURL = this.getClass().getClassLoader().getResource(soundFile.substring(1));
						if (soundURL == null)
							ourLogger.info("no sound file in resource/sound : " + aSound);
					}
				}
			}
			// If every lookup failed, soundURL is null here. The stream call below then fails, and
			// the catch logs the error.
			ourLogger.info("sound file in resource/sound : " + soundURL);

			// Obtain the AudioInputStream (audio data) encapsulates a sequence
			// of bytes in a file or stream, where those bytes denote audio
			// data.
			AudioInputStream stream = AudioSystem.getAudioInputStream(soundURL);

			// Get the required audio format
			AudioFormat format = stream.getFormat();

			// Obtain the information about the AudioInputStream
			DataLine.Info info = new DataLine.Info(Clip.class, format);

			Clip clip = (Clip) AudioSystem.getLine(info);
			// This replaces any earlier clip stored under the same name. playSound has already
			// stopped that earlier clip.
			mySoundMap.put(aSound, clip);

			// A clip that is closed when it's done playing. Without this
			// feature there are many resources that are not reclaimed.
			clip.addLineListener(
					new LineListener()
					{
						@Override
						public void update(LineEvent aLineEvent)
						{
							// STOP is sent both when playback ends and on stop(), so the clip is
							// closed either way.
							if (aLineEvent.getType() == LineEvent.Type.STOP)
							{
								clip.close();
								mySoundMap.values().remove(clip);
							}
						}
					});

			// Open audio clip and load samples from the audio input stream.
			clip.open(stream);
			// the clip holds the samples now
			stream.close();

			// volume control
			myVolumeControl = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);

			// The current volume is applied before start so the clip never plays at its default
			// gain.
			setVolume(myVolume);

			clip.start();
		}
		catch (Exception e)
		{
			ourLogger.log(Level.SEVERE, "problem with playing audio : ", e);
		}
	}

	/**
	 * set the volume for the last started clip and all new to start clips
	 * 
	 * @param aValue
	 */
	public void setVolume(int aValue)
	{
		myVolume = aValue;

		if (myVolumeControl != null)
		{
			// compute volume range
			float volumeStep = (myVolumeControl.getMaximum() - myVolumeControl.getMinimum()) / 100.0f;

			float fVolume = myVolumeControl.getMinimum() + (volumeStep * myVolume);

			ourLogger.info("value/fmin/fmax/fset: " + myVolume + "/" + myVolumeControl.getMinimum() + "/" + myVolumeControl.getMaximum() + "/" + fVolume);

			myVolumeControl.setValue(fVolume);
		}
	}

}
