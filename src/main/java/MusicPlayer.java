/*
 * Keeps one looping MIDI player per track and lets static calls start one track while stopping the
 * rest, stop tracks, or close them all. All state is static and shared: the players array, the
 * mute switch, and the volume level applied each time a track starts. The constructor must run
 * first; until then every slot is null and playTrack does nothing.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer//这是声音类,用来播放控制背景音乐
{
	/**
	 * 所涉及的音乐名称
	 */
	static String[] trackFiles = { "menu.mid",
	        "1.mid",
	        "2.mid",
	        ("3.mid")};

	/**
	 * 音乐对应的格式
	 */
	static String[] mimeTypes = { "audio/midi",
	        "audio/midi",
	        "audio/midi",
	        "audio/midi"};

	/**
	 * Slot i plays trackFiles[i] with mimeTypes[i], so all three arrays are indexed by the same
	 * track number.
	 */
	private static Player[] players = new Player[4];//音乐播放器数组

	/**
	 * 为0时才播放声音
	 */
	static int mute = 0;

	/**
	 * 当前播放的音乐的引索
	 */
	static int currentTrack = 0;

	/**
	 * 音量控制
	 */
	static VolumeControl volumeControl;

	/**
	 * 音量大小,0~100
	 *
	 * 此处设置为50
	 */
	static int volumeLevel = 50;

	/**
	 * 构造方法,初始化生成声音数组
	 */
	public MusicPlayer() {
		// The loop length comes from players, so trackFiles and mimeTypes need at least four
		// entries each.
		for (int i = 0; i < players.length; i++) {
			InputStream is = getClass().getResourceAsStream("/mid/" + trackFiles[i]);

			try {
				// If creation throws, the slot gets no new player; if realize or prefetch throws,
				// the slot keeps a player that didn't finish setup.
				players[i] = Manager.createPlayer(is, mimeTypes[i]);
				players[i].realize();
				players[i].prefetch();
				// A loop count of -1 makes the track repeat until it is stopped.
				players[i].setLoopCount(-1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 根据索引播放声音
	 *
	 * @param index 声音索引
	 */
	public static void playTrack(int index) {

		//如果还能出声,那么停止其余的声音,然后播放
		if (mute == 0) {
			stopOtherTracks(index);
			try {
				// A track already playing keeps going from where it is, and its volume isn't
				// reset.
				if (players[index].getState() != Player.STARTED) {
					// The shared volumeControl always ends up pointing at the most recently
					// started track.
					volumeControl = (VolumeControl) players[index]
					        .getControl("VolumeControl");
					volumeControl.setLevel(volumeLevel);
					//开始播放音乐
					players[index].start();
				}
			} catch (MediaException mediaException) {
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * 暂停某个音乐的播放
	 *
	 * @param index 音乐引索
	 */
	public final static void stopTrack(int index) {
		try {
			if (players[index] != null) {
				players[index].stop();
			}
		} catch (MediaException mediaException) {

		}
	}

	/**
	 * 停止除了参数声音以外的所有播放的声音
	 *
	 * @param index 音乐引索
	 */
	public final static void stopOtherTracks(int index) {
		for (int i = 0; i < players.length; i++) {
			if (i != index && players[i] != null) {
				try {
					players[i].stop();
				} catch (MediaException mediaException) {
				}
			}
		}
	}

	/**
	 * 停止所有的音乐播放
	 */
	public final static void stopAllTracks() {
		for (int i = 0; i < players.length; i++) {
			try {
				if (players[i] != null) {
					players[i].stop();
				}
			} catch (MediaException mediaException) {
			}
		}
	}

	/**
	 * 关掉所有的音乐播放器
	 */
	public final static void closeAllPlayers() {
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null) {
				players[i].close();
			}
		}
	}
}
