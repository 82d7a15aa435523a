package com.telvizo.mobilemeter;

/**
 * Plain holder for one measurement range; every field is a string and is stored exactly as given,
 * with no parsing or checks.
 */
public class Range {

	private String mValue = null;
	private String mBase = null;
	private String mUnit = null;
	private String mMultiplier = null;
	private String mResolution = null;
	
	/**
	 * Arguments are kept as passed; null is accepted and returned unchanged by the matching
	 * getter.
	 */
	public Range(String value, String base, String unit, String multiplier, String resolution) {
		this.mValue = value;
		this.mBase = base;
		this.mUnit = unit;
		this.mMultiplier = multiplier;
		this.mResolution = resolution;
	}
	
	/**
	 * Starts every field as an empty string rather than null, so getters on a default instance
	 * never return null.
	 */
	public Range() {
		this("", "", "", "", "");
	}

	/**
	 * @return the mBase
	 */
	public String getBase() {
		return mBase;
	}

	/**
	 * @param mBase the mBase to set
	 */
	public void setBase(String mBase) {
		this.mBase = mBase;
	}

	/**
	 * @return the mValue
	 */
	public String getValue() {
		return mValue;
	}

	/**
	 * @param mValue the mValue to set
	 */
	public void setValue(String mValue) {
		this.mValue = mValue;
	}

	/**
	 * @return the mUnit
	 */
	public String getUnit() {
		return mUnit;
	}

	/**
	 * @param mUnit the mUnit to set
	 */
	public void setUnit(String mUnit) {
		this.mUnit = mUnit;
	}

	/**
	 * @return the mMultiplier
	 */
	public String getMultiplier() {
		return mMultiplier;
	}

	/**
	 * @param mMultiplier the mMultiplier to set
	 */
	public void setMultiplier(String mMultiplier) {
		this.mMultiplier = mMultiplier;
	}

	/**
	 * @return the mResolution
	 */
	public String getResolution() {
		return mResolution;
	}

	/**
	 * @param mResolution the mResolution to set
	 */
	public void setResolution(String mResolution) {
		this.mResolution = mResolution;
	}
	
}
