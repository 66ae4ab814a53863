package com.evdelix.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.SystemClock;

import java.util.HashMap;

/**
 * Helper class to play sounds based on ID.  You need to call initSounds first,
 * then add sounds.
 *
 */
public class SoundManager 
	{
	
	private SoundPool mSoundPool;
    private SoundPool mRingingPool;
    private HashMap<Integer, Integer> mSoundPoolMap;
    private HashMap<Integer, Integer> mRingingPoolMap;
    private AudioManager mAudioManager;
    private Context mContext;
    
    long lastPlay = -1;
    
    /**
     * Must run before any other method. It creates two pools of up to 4 streams each, one on the
     * music stream and one on the ring stream.
     */
    public void initSounds(Context theContext)
	    { 
	    MLog.info("Sounds init " + theContext);
	    mContext = theContext;
	    mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
	    mRingingPool = new SoundPool(4, AudioManager.STREAM_RING, 0);
	    mSoundPoolMap = new HashMap<Integer, Integer>();
	    mRingingPoolMap = new HashMap<Integer, Integer>();
	    mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);    
	    }

    
    /**
     * After calling initSounds, add the sounds you'll use.
     * 
     * @param index a unique identifier for the sound
     * @param SoundID the resource ID for the sound
     */
    public void addSound(int index, int SoundID)
	    {
	    MLog.info("Adding sound");
	    int result = mSoundPool.load(mContext, SoundID, 1);
	    MLog.info("Sound load is " + result);
	    mSoundPoolMap.put(index, result);
	    // The ring pool's map reuses the ID from the music pool. This relies on both pools being
	    // loaded in the same order so that their IDs line up.
	    mRingingPool.load(mContext, SoundID, 1);
	    mRingingPoolMap.put(index, result); 
	    }
    
    
    
    public void playSound(int index)
	    {
    	MLog.info("Playing sound " + index, new Throwable());
	    // Allows at most one play per 15 seconds across all sounds. Starting lastPlay at -1 lets
	    // the first call through.
	    if ((System.currentTimeMillis() - lastPlay) < 15 * 1000)
    		{
    		MLog.info("Not playing sound " + index + " - too soon.");
    		return;
    		}
	    lastPlay = System.currentTimeMillis();
	    MLog.info("Playing sound " + index);
	    // Volume is a 0–1 ratio. For example, a level of 7 with a maximum of 15 gives about 0.47.
	    float streamVolume = (float)mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	    streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	    

	    SoundPool pool = mSoundPool;
	    HashMap poolMap = mSoundPoolMap;
	    float ringVolume = (float) mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
	    ringVolume = ringVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
	    
	    // Plays on whichever stream is relatively louder, at that stream's ratio.
	    if (ringVolume > streamVolume)
	    	{
	    	MLog.info("Ringing is louder.");
	    	pool = mRingingPool;
	    	poolMap = mRingingPoolMap;
	    	streamVolume = ringVolume;
	    	}  
	    
	    MLog.info("Stream volume is " + streamVolume);
        
        // 1000 tries of 10 ms each block the caller for up to about 10 seconds.
        int max = 10 * 100;
        
        // Retry while the pool reports failure, e.g. because the sound is still loading.
        int timesTried = 0;
        // An index that was never added fails with a NullPointerException on unboxing.
        while (pool.play(
	        		((Integer)poolMap.get(index)).intValue(), 
	        		streamVolume, streamVolume, 1, 0, 1f) == 0
	        	&& timesTried < max)
        	{
	        timesTried++;
	        SystemClock.sleep(10);
        	}
	    }
    
	
    /**
     * Plays the sound with the given identifier in an endless loop.
     * 
     * @param index a unique identifier for the sound
     */  
	public void playLoopedSound(int index)
		{
	    float streamVolume = (float) mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	    streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	    
	    // A loop of -1 repeats until stopped. There is no throttle or retry here, and only the
	    // music pool is used.
	    mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, -1, 1f);
		}
	}
