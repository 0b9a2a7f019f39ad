/*
 * Shows an integer followed by a word, choosing the singular word when the value is exactly 1. For
 * example, with singular "ship" and label "ships", 1 gives "1 ship" and 3 gives "3 ships". Every
 * setter rebuilds the text through init. The single-argument constructor sets no text until a
 * setter runs.
 */
package net.obvitro.android.games.sot.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import net.obvitro.android.games.sot.backend.R;

public class ValueLabel extends TextView {
	private int value;
	private String label;
	private String singular;

	public ValueLabel(Context context) {
		super(context);
	}
	
	public ValueLabel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ValueLabel, 0, 0);
		try {
			value = ta.getInt(R.styleable.ValueLabel_value, 0);
			label = ta.getString(R.styleable.ValueLabel_label);
			// Absent attributes become empty strings so init never concatenates null from the XML
			// path.
			if (label == null)
				label = "";
			singular = ta.getString(R.styleable.ValueLabel_singular);
			if (singular == null)
				singular = "";
			init();
		} finally {
			ta.recycle();
		}
	}
	
	private void init() {
		// An empty singular falls back to label, so 1 then shows with the plural word.
		setText(value + " " + (value == 1 && singular != null && !singular.isEmpty() ? singular : label));
	}
	
	public int getValue() {
		return value;
	}
	
	public void setValue(int value) {
		this.value = value;
		init();
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
		init();
	}

	public String getSingular() {
		return singular;
	}

	public void setSingular(String singular) {
		this.singular = singular;
		init();
	}
}
