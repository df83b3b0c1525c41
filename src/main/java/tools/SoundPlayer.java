/*
 * Wraps one MIDP Player for a resource. The constructor creates, realizes and prefetches it with a
 * loop count and volume 100, and play, stop and release act on it afterwards. Setup failures are
 * printed; if creation fails, player stays null, and the other methods check for that.
 */
package tools;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import ui.game.GameEngine;

/**
 * 播放音频 Java 实例
 *
 */
public final class SoundPlayer {

	private Player player	= null;
	private int volume		= 100;	// 音量

	/**
	 * 构造函数
	 * @param file 文件路径
	 * @param midi 声音格式
	 * @param loop 循环播放次数
	 */
	public SoundPlayer(String file, int midi, int loop) {
		// midi indexes this array: 0 selects MIDI and 1 selects WAV. Any other index throws inside
		// the try and is printed.
		String[] midiMime = {"audio/midi", "audio/x-wav"};

		try{

			player = Manager.createPlayer(GameEngine.openResource(getClass(), file), midiMime[midi]);
			player.realize();
			player.prefetch();
			player.setLoopCount(loop);
			setVolume(volume);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 播放
	 */
	public final void play() {
		if (player == null) return;
		try{
			player.start();
		}catch(MediaException e){
			e.printStackTrace();
		}
	}

	/**
	 * 停止
	 */
	public final void stop() {
		if (player == null) return;
		try{
			player.stop();
		}catch(MediaException e){
			e.printStackTrace();
		}
	}

	/**
	 * 释放
	 */
	public final void release() {
		if (player == null) return;
		player.deallocate();
		player.close();
	}

	/**
	 * 音量控制
	 * @param vol
	 */
	private void setVolume(int vol){
		try{
			((VolumeControl)player.getControl("VolumeControl")).setLevel(vol);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
