package com.telvizo;

/**
 * Class for holding a text string, boolean values for if it's selected and if it
 * is enabled. TextSelected classes will implement comparable to TextSelected
 * lists can be sorted according to their String values.
 * 
 */
public class TextSelected implements Comparable<TextSelected> {
	/** String holding the text */
	private String mText = "";
	/** Boolean for if the TextSelected is selected */
	private boolean mSelected;
	/** Boolean for if the TextSelected is enabled */
	private boolean mEnabled;

	/**
	 * Constructor for a TextSelected object
	 * 
	 * @param text
	 *            The String text associated with this object
	 * @param selected
	 *            If the TextSelected is selected
	 * @param enabled
	 *            If the TextSelected is enabled
	 */
	public TextSelected(String text, boolean selected, boolean enabled) {
		// Text may be set to null here, and compareTo then throws.
		mText = text;
		mSelected = selected;
		mEnabled = enabled;
	}

	/**
	 * Gives the underlying string text associated with this TextSelected
	 * object.
	 * 
	 * @return A String containing the text associated with the object.
	 */
	public String getText() {
		return mText;
	}

	/**
	 * Sets the underlying string text associated with this TextSelected object.
	 * 
	 * @param text
	 *            A String containing the text associated with the object.
	 */
	public void setText(String text) {
		mText = text;
	}

	/**
	 * Gives if the TextSelected is selected or not.
	 * 
	 * @return true if selected, false if not.
	 */
	public boolean getSelected() {
		return mSelected;
	}

	/**
	 * Sets if the TextSelected is selected or not.
	 * 
	 * @param selected
	 *            true if the TextSelected is selected, false if it is not.
	 */
	public void setSelected(boolean selected) {
		mSelected = selected;
	}

	/**
	 * Say if the TextSelected is enabled or not.
	 * 
	 * @return true if enabled, false if disabled.
	 */
	public boolean getEnabled() {
		return mEnabled;
	}

	/**
	 * Set the enabled value of the TextSelected object.
	 * 
	 * @param enabled
	 *            The enabled value of the TextSelected
	 */
	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	@Override
	public int compareTo(TextSelected another) {
		// Only this object's text is checked; a null here fails with IllegalArgumentException so a
		// sort stops at the first null-text element.
		if (this.mText == null)
			throw new IllegalArgumentException();
		// Sorting is by plain String.compareTo, so order is case-sensitive by char value and
		// "Zeta" sorts before "alpha". A null text in the other object makes the comparison throw
		// NullPointerException.
		return this.mText.compareTo(another.getText());

	}
}
