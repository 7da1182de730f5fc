package kr.co.lorrelin.pingpong;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
