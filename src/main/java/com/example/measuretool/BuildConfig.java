package com.example.measuretool;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
