/*
 * Builds a vertical red panel in code, with a white title line above a dialogue text that can be
 * shown or collapsed.
 */
package com.LanriTra.Tools;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.LanriTra.R;

public class SpeechView extends LinearLayout {
	private ImageView clock;
	private Button callTaxi;

	private TextView mTitle;
	private TextView mDialogue;

	public SpeechView(Context context, String title, String dialogue,
			boolean dialogueVisible) {
		super(context);

		this.setOrientation(LinearLayout.VERTICAL);
		this.setBackgroundColor(context.getResources().getColor(R.color.red));
		// Padding is given in pixels, 12 on every side.
		this.setPadding(12, 12, 12, 12);

		mTitle = new TextView(context);
		mTitle.setText(title);
		mTitle.setTextColor(context.getResources().getColor(R.color.white));

		// setTextSize with a single argument takes the size in scaled pixels.
		mTitle.setTextSize(16);
		
		
		this.addView(mTitle, new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));

		mDialogue = new TextView(context);
		mDialogue.setText(dialogue);

		this.addView(mDialogue, new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		// The dialogueVisible flag only sets the dialogue's starting visibility; the title is always
		// shown. setExpanded changes the same view later.
		mDialogue.setVisibility(dialogueVisible == true ? View.VISIBLE : View.GONE);
	}

	public void setTitle(String txt) {
		mTitle.setText(txt);
	}

	public void setDialogue(String txt) {
		mDialogue.setText(txt);
	}

	/**
	 * GONE also removes the dialogue's space, so the collapsed panel shrinks to the title alone.
	 */
	public void setExpanded(boolean expanded) {
		mDialogue.setVisibility(expanded == true ? View.VISIBLE : View.GONE);
	}

}
