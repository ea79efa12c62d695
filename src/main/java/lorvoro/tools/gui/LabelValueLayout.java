/*
 * Compound view that inflates a label/value pair of text views into itself. When built from XML,
 * its label and text attributes give the initial label and value. Code can later replace only the
 * value, through setValue.
 */
package lorvoro.tools.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import lorvoro.androsdr2.R;

public class LabelValueLayout extends LinearLayout {

	private TextView label;
	private TextView value;

	public LabelValueLayout(final Context context) {
		super(context);
		init();
	}

	public LabelValueLayout(final Context context, final AttributeSet set) {
		super(context, set);
		init();
		
		parseAttributes(context, set);
	}

	private void init() {
		// inflate adds the layout's views as children of this view, so the lookups that follow
		// search inside it. init must run before parseAttributes, which writes to both views.
		inflate(getContext(), R.layout.labelview_layout, this);
		label = findViewById(R.id.labelview_label);
		value = findViewById(R.id.labelview_value);
	}
	
	private void parseAttributes(final Context context, final AttributeSet attrs) {
		// Entries in the returned array follow the order of these attribute ids, which is why
		// index 0 is the label and index 1 the text; index 2 is not read.
		final TypedArray a = context.obtainStyledAttributes(attrs, new int[] {
			/* 0 */android.R.attr.label,
			/* 1 */android.R.attr.text,
			/* 2 */android.R.attr.textAppearance });

		label.setText(getOrReturn(a.getText(0), ""));
		// Without a text attribute the value shows a dashed placeholder until setValue is called.
		value.setText(getOrReturn(a.getText(1), "- - - - - -"));
		
		a.recycle();
	}
	
	public void setValue(final CharSequence newValue) {
		value.setText(newValue);
	}

	/**
	 * stringId is a string resource id that is resolved to its text, not a number to display.
	 */
	public void setValue(final int stringId) {
		value.setText(stringId);
	}
	
	/**
	 * Returns the value or the default value if value is null
	 */
	private static final CharSequence getOrReturn(final CharSequence value,
			final CharSequence defaultValue) {
		if (value == null) {
			return defaultValue;
		} else {
			return value;
		}
	}
}
