/*
 * Loads the game's music and sound effects once and plays them on the music stream. getInstance
 * builds one SoundTool, creating three MediaPlayer tracks and a SoundPool whose effect IDs are
 * kept in a map keyed by the SOUND_ constants. Short effects play at the current music-volume
 * ratio, chosen from target, bonus and enemy type codes. Wind and rain are endless loops whose
 * stream IDs are kept so they can be paused, stopped or, for wind, retuned each call. Each music
 * track has its own play, pause and stop methods.
 */
package no.cylevia.android.dragon;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.io.IOException;
import java.util.HashMap;
import java.util.Random;

public class SoundTool {
	
	/**
	 * Keys into soundPoolMap rather than SoundPool IDs; the play methods expect one of these.
	 */
	public static final int SOUND_WIND = 0;
	public static final int SOUND_GOAT = 1;
	public static final int SOUND_PIG = 2;
	public static final int SOUND_COW = 3;
	public static final int SOUND_SHEEP = 4;
	public static final int SOUND_OWL = 5;
	public static final int SOUND_DRAGON1 = 6;
	public static final int SOUND_DRAGON2 = 7;
	public static final int SOUND_EAGLE = 8;
	public static final int SOUND_BAT = 9;
	public static final int SOUND_GULP = 10;
	public static final int SOUND_BONUS = 11;
	public static final int SOUND_DROP = 12;
	public static final int SOUND_RAIN = 13;
	public static final int SOUND_THUNDER = 14;
	
	private static SoundTool instance;
	/**
	 * The Context from the first call is the one used to load every sound.
	 */
	public static SoundTool getInstance(Context appContext){
		if(instance==null){
			instance = new SoundTool(appContext);
		}
		return instance;
	}
	
	private static Random random = new Random();
	
	/**
	 * Stream IDs returned by the last loop play call, -1 until one has started; pause, stop and
	 * setRate act on these.
	 */
	private static int windLoopId = -1;
	private static int rainLoopId = -1;
	/**
	 * Current wind playback rate, kept within 0.5 to 2 by updateWindLoop and used as the starting
	 * rate by playWindLoop.
	 */
	private static float windRate = 1;
	
	private SoundPool soundPool;
	private HashMap<Integer,Integer> soundPoolMap;
	
	private AudioManager mgr;
	
	private static MediaPlayer musicPlayerWorld;
	private static MediaPlayer musicPlayerCustomise;
	private static MediaPlayer musicPlayerIntro;
	
	private SoundTool(Context appContext){
		initSounds(appContext);
	}
	
	private void initSounds(Context appContext){
		mgr = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
		
		musicPlayerWorld = MediaPlayer.create(appContext, R.raw.music);
		musicPlayerWorld.setLooping(true);
		
		
		musicPlayerCustomise = MediaPlayer.create(appContext, R.raw.music2);
		musicPlayerCustomise.setLooping(true);
		
		
		musicPlayerIntro = MediaPlayer.create(appContext, R.raw.music3);
		musicPlayerIntro.setLooping(false);
		
		// Up to 8 effects can sound at once, all on the music stream, so the media volume governs
		// them.
		soundPool = new SoundPool(8,AudioManager.STREAM_MUSIC,0);
		soundPoolMap = new HashMap<Integer,Integer>();
		
		// SoundPool.load works asynchronously; playing an ID before its loading finishes produces
		// no sound.
		soundPoolMap.put(SOUND_WIND, soundPool.load(appContext, R.raw.wind, 0));
		soundPoolMap.put(SOUND_GOAT, soundPool.load(appContext, R.raw.goat, 0));
		soundPoolMap.put(SOUND_PIG, soundPool.load(appContext, R.raw.pig, 0));
		soundPoolMap.put(SOUND_COW, soundPool.load(appContext, R.raw.cow, 0));
		soundPoolMap.put(SOUND_SHEEP, soundPool.load(appContext, R.raw.sheep, 0));
		soundPoolMap.put(SOUND_OWL, soundPool.load(appContext, R.raw.owl, 0));
		
		soundPoolMap.put(SOUND_DRAGON1, soundPool.load(appContext, R.raw.dragon1, 0));
		soundPoolMap.put(SOUND_DRAGON2, soundPool.load(appContext, R.raw.dragon2, 0));
		soundPoolMap.put(SOUND_EAGLE, soundPool.load(appContext, R.raw.eagle, 0));
		soundPoolMap.put(SOUND_BAT, soundPool.load(appContext, R.raw.bats, 0));
		soundPoolMap.put(SOUND_GULP, soundPool.load(appContext, R.raw.gulp, 0));
		
		soundPoolMap.put(SOUND_BONUS, soundPool.load(appContext, R.raw.bonus, 0));
		soundPoolMap.put(SOUND_DROP, soundPool.load(appContext, R.raw.bombdrop, 0));
		
		soundPoolMap.put(SOUND_RAIN, soundPool.load(appContext, R.raw.rain, 0));
		soundPoolMap.put(SOUND_THUNDER, soundPool.load(appContext, R.raw.thunder, 0));
	}
	
	/**
	 * Plays the sound once at a rate of 1 + nextFloat(), from 1 up to but not including 2, so
	 * repeated calls vary in pitch. Volume is stream volume over maximum, e.g. 6 of 15 gives 0.4
	 * on both channels.
	 */
	public void playSoundRandomRate(int sound){
		
		float volume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		
		// A key missing from the map makes get return null, and unboxing that throws
		// NullPointerException.
		soundPool.play(soundPoolMap.get(sound), volume/maxVolume, volume/maxVolume, 1, 0, 1+random.nextFloat());
	}
	
	public void playSound(int sound){
		
		float volume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		
		soundPool.play(soundPoolMap.get(sound), volume/maxVolume, volume/maxVolume, 1, 0, 1);
	}
	
	/**
	 * Target types other than the five listed play nothing.
	 */
	public void playTargetSound(int type){
		switch(type){
			case Target.TARGET_TYPE_COW:
				playSoundRandomRate(SOUND_COW);
				break;
			case Target.TARGET_TYPE_GOAT:
				playSoundRandomRate(SOUND_GOAT);
				break;
			case Target.TARGET_TYPE_PIG:
				playSoundRandomRate(SOUND_PIG);
				break;
			case Target.TARGET_TYPE_SHEEP:
				playSoundRandomRate(SOUND_SHEEP);
				break;
			case Target.TARGET_TYPE_OWL:
				playSoundRandomRate(SOUND_OWL);
				break;
		
		}
	}
	
	/**
	 * Only the star bonus has a sound; other bonus types are silent.
	 */
	public void playBonusSound(int type){
		switch(type){
			case Bonus.BONUS_TYPE_STAR:
				playSound(SOUND_BONUS);
				break;
		}
	}
	
	/**
	 * Enemy types not listed here make no sound.
	 */
	public void playEnemySound(int type){
		
		switch(type){
			case Enemy.ENEMY_TYPE_STANDING_DRAGON:
				playSoundRandomRate(SOUND_DRAGON2);
				break;
			case Enemy.ENEMY_TYPE_ENEMY_DRAGON:
				playSoundRandomRate(SOUND_DRAGON1);
				break;
			case Enemy.ENEMY_TYPE_EAGLE:
				playSoundRandomRate(SOUND_EAGLE);
				break;
			case Enemy.ENEMY_TYPE_BATS:
				playSoundRandomRate(SOUND_BAT);
				break;
		}		
	}
	
	public void stopWindLoop(){
		soundPool.stop(windLoopId);
	}
	
	public void pauseWindLoop(){
		soundPool.pause(windLoopId);		
	}
	
	public void playWindLoop(){
		
		float volume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		
		// Loop -1 repeats until stopped; the stream ID is saved so later pause, stop and setRate
		// calls reach this loop.
		windLoopId = soundPool.play(soundPoolMap.get(SOUND_WIND), volume/maxVolume, volume/maxVolume, 1, -1, windRate);
	}
	
	public void stopRainLoop(){
		soundPool.stop(rainLoopId);
	}
	
	public void pauseRainLoop(){
		soundPool.pause(rainLoopId);		
	}
	
	public void playRainLoop(){
		
		float volume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		
		rainLoopId = soundPool.play(soundPoolMap.get(SOUND_RAIN), volume/maxVolume, volume/maxVolume, 1, -1, 1);
	}
	
	public void updateWindLoop(float newRate){
		// step the wind playback rate towards the target, clamped to 0.5..2
		float targetRate = (newRate*2)/50;
		if(windRate>targetRate){
			windRate-=0.02f;
		}
		if(windRate<targetRate){
			windRate+=0.02f;
		}
		
		if(windRate<0.5f){
			windRate = 0.5f;
		}
		if(windRate>2){
			windRate =2;
		}
		// Acts on the stored wind stream; windRate also carries over to the next playWindLoop.
		soundPool.setRate(windLoopId, windRate);
	}
	
	/**
	 * Stopping and preparing again makes the next playMusic start from the beginning, while
	 * pauseMusic followed by playMusic resumes where it left off.
	 */
	public void stopMusic(){
		if(musicPlayerWorld.isPlaying()){
			musicPlayerWorld.stop();
			// A stopped player has to be prepared again before start.
			try { musicPlayerWorld.prepare(); } catch (IOException e) { e.printStackTrace(); }
		}
	}
	
	public void pauseMusic(){
		if(musicPlayerWorld.isPlaying()){
			musicPlayerWorld.pause();
		}
	}
	
	/**
	 * Starts only when not already playing, so repeated calls do not restart the track.
	 */
	public void playMusic(){
		if(!musicPlayerWorld.isPlaying()){
			musicPlayerWorld.start();
		}
	}

	public void stopCustomiseMusic(){
		if(musicPlayerCustomise.isPlaying()){
			musicPlayerCustomise.stop();
			// A stopped player has to be prepared again before start.
			try { musicPlayerCustomise.prepare(); } catch (IOException e) { e.printStackTrace(); }
		}
	}
	
	public void pauseCustomiseMusic(){
		if(musicPlayerCustomise.isPlaying()){
			musicPlayerCustomise.pause();
		}
	}
	
	public void playCustomiseMusic(){
		if(!musicPlayerCustomise.isPlaying()){
			musicPlayerCustomise.start();
		}
	}
	
	public void stopIntroMusic(){
		if(musicPlayerIntro.isPlaying()){
			musicPlayerIntro.stop();
			// A stopped player has to be prepared again before start.
			try { musicPlayerIntro.prepare(); } catch (IOException e) { e.printStackTrace(); }
		}
	}
	
	public void pauseIntroMusic(){
		if(musicPlayerIntro.isPlaying()){
			musicPlayerIntro.pause();
		}
	}
	
	/**
	 * The intro does not loop; once it ends, isPlaying is false and this call plays it again from
	 * the start.
	 */
	public void playIntroMusic(){
		if(!musicPlayerIntro.isPlaying()){
			musicPlayerIntro.start();
		}
	}

}
