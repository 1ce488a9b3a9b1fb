/*
 * Stand-in for the game engine's text-input panel (the engine is the host, not part of this project).
 * When the game asks for text, the engine shows a dialog on the player activity: a RelativeLayout
 * holding the engine's own EditText (this class) left of an OK button that closes the dialog.
 */
package com.unity3d.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class TextInputPanel extends EditText {
    public TextInputPanel(Context context) {
        super(context);
    }

    /** Shows the panel over the activity holding the given text, as the engine does; returns its input. */
    public static TextInputPanel show(Activity activity, String text) {
        Dialog dialog = new Dialog(activity);
        Context context = dialog.getContext();
        Button ok = new Button(context);
        ok.setId(View.generateViewId());
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(view -> dialog.dismiss());
        RelativeLayout.LayoutParams okParams = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        okParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        okParams.addRule(RelativeLayout.CENTER_VERTICAL);
        TextInputPanel input = new TextInputPanel(context);
        input.setText(text);
        RelativeLayout.LayoutParams inputParams = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        inputParams.addRule(RelativeLayout.LEFT_OF, ok.getId());
        RelativeLayout panel = new RelativeLayout(context);
        panel.addView(input, inputParams);
        panel.addView(ok, okParams);
        dialog.setContentView(panel);
        dialog.show();
        return input;
    }
}
