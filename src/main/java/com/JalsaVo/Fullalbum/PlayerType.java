package com.JalsaVo.Fullalbum;

/** How AudioService plays a track: streamed through MediaPlayer (the one kind this app has). */
public enum PlayerType {
	STREAM
}
