package com.telvizo.mobilemeter;

/**
 * One mode option of a rotary position: its function, mode and range, the range base, and the
 * SCPI commands that select it.
 */
public class ConfigOptions {
	private String mFunction = "";
	private String mMode = "";
	private String mRange = "";
	private String mBase = "";
	private String mScpi = "";

	public String getFunction() {
		return mFunction;
	}

	public void setFunction(String function) {
		mFunction = function;
	}

	public String getMode() {
		return mMode;
	}

	public void setMode(String mode) {
		mMode = mode;
	}

	public String getRange() {
		return mRange;
	}

	public void setRange(String range) {
		mRange = range;
	}

	public String getBase() {
		return mBase;
	}

	public void setBase(String base) {
		mBase = base;
	}

	public String getScpi() {
		return mScpi;
	}

	public void setScpi(String scpi) {
		mScpi = scpi;
	}
}
