package com.telvizo;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * A view that simply holds a text string and a boolean value for if the text is
 * selected or not.
 * 
 */
public class TextSelectedView extends LinearLayout {
	/** TextSelected object associated with this view */
	private TextSelected mTextSelected;
	/** TextView displaying the text */
	private TextView mText;
	/** RadioButton mimicking the text selected value associated with the view */
	private RadioButton mRadioBtn;

	/**
	 * Constructor that populates the view with the given text and selected
	 * value.
	 * 
	 * @param context
	 *            Context this is being used in
	 * @param textSelected
	 *            A TextSelected object holding the text to display along with
	 *            the selected value.
	 */
	public TextSelectedView(Context context, TextSelected textSelected) {
		super(context);

		setOrientation(LinearLayout.HORIZONTAL);
		mTextSelected = textSelected;

		// Give the text view 5 dp of padding on every side
		final float padding = 5.0f;
		// Converts 5 dp to pixels for this screen; at density 2.0 that gives 10 px.
		int padding_px = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, padding, getResources()
						.getDisplayMetrics());

		mText = new TextView(context);
		mText.setPadding(padding_px, padding_px, padding_px, padding_px);
		mText.setTextSize(18);
		mText.setTextColor(Color.rgb(0, 0, 0));
		mText.setText(textSelected.getText());
		LayoutParams subTextParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Weight 1 lets the text take all width left over after the radio button is measured.
		subTextParams.weight = 1;
		subTextParams.gravity = Gravity.CENTER_VERTICAL;

		addView(mText, subTextParams);

		mRadioBtn = new RadioButton(context);
		// INVISIBLE keeps the button's space, so rows line up whether enabled or not.
		mRadioBtn
				.setVisibility(textSelected.getEnabled() ? View.VISIBLE
						: View.INVISIBLE);
		mRadioBtn.setChecked(textSelected.getSelected());
		/* Don't let the button be clicked */
		mRadioBtn.setFocusable(false);
		mRadioBtn.setClickable(false);
		// Added second so it sits to the right of the text, which takes the remaining width
		// through its weight.
		addView(mRadioBtn, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Sets the text of the view and updates the text selected object.
	 * 
	 * @param words
	 *            String containing the new text to be displayed.
	 */
	public void setText(String words) {
		// View and model are both updated so that getText and getSelected, which read the model,
		// agree with what is shown.
		mText.setText(words);
		mTextSelected.setText(words);
	}

	/**
	 * Give the text associated with the view.
	 * 
	 * @return A CharSequence containing the text associated with this view.
	 */
	public CharSequence getText() {
		return mTextSelected.getText();
	}

	/**
	 * Sets if the view is selected and updates the text selected object.
	 * 
	 * @param selected
	 *            A bool, true if the view is selected, false if it is not.
	 */
	@Override
	public void setSelected(boolean selected) {
		mRadioBtn.setChecked(selected);
		mTextSelected.setSelected(selected);
	}

	/**
	 * Sets if the radio button associated with the view should be enabled or
	 * not.
	 * 
	 * @param enabled
	 *            true if the radio should be enabled, false if it should not.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		// Unlike the base View.setEnabled, this only shows or hides the radio button; the row
		// itself stays enabled.
		mRadioBtn.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
		mTextSelected.setEnabled(enabled);
	}

	/**
	 * Gets whether or not the text is selected
	 * 
	 * @return true if the text is selected, false if not
	 */
	public boolean getSelected() {
		return mTextSelected.getSelected();
	}
}
