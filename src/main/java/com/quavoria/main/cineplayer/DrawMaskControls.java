/*
 * Inflates the mask-drawing toolbar into this LinearLayout and wires its four buttons to a
 * PlayerView supplied through setPlayerView. Brush and eraser form a two-way toggle: the choice is
 * kept in each button's activated state and copied into the player's erasing flag. Clear and undo
 * pass straight through to the player. The player must be set before any button is clicked,
 * because every listener calls it directly.
 */
package com.quavoria.main.cineplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.quavoria.main.R;

public class DrawMaskControls extends LinearLayout {

    private Button brushButton = null;
    private Button eraserButton = null;
    private Button undoButton = null;
    private Button clearButton = null;

    /**
     * Receives every button action; the hosting activity sets it after inflation.
     */
    private PlayerView playerView;


    public void setPlayerView(PlayerView playerView) {
        this.playerView = playerView;
    }

    public DrawMaskControls(Context context) {
        super(context);
        init(context);
    }

    public DrawMaskControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context)
    {

        // Inflating with this view as root attaches the layout's children directly to it, so
        // findViewById on this view finds the four buttons.
        LayoutInflater.from(context).inflate(R.layout.draw_mask_controls, this);

        // In the layout editor preview the buttons are shown but not wired.
        if (!isInEditMode())
            setupButtons();
    }

    private void setupButtons() {

        brushButton = (Button) findViewById(R.id.btn_brush);
        eraserButton = (Button) findViewById(R.id.btn_eraser);
        undoButton = (Button) findViewById(R.id.btn_undo);
        clearButton = (Button) findViewById(R.id.btn_clear);

        // brush is enabled by default
        brushButton.setActivated(true);

        // onclick for "brush" and "eraser"
        View.OnClickListener toolButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Brush and eraser share this listener, so the clicked view tells which tool was
                // chosen.
                Button toolButton = (Button) v;
                if (toolButton.isActivated()) {
                    // already activated (active), don't do anything
                    return;
                }

                // set one down as active, the other as inactive
                switch (toolButton.getId()) {

                    case R.id.btn_brush:
                        brushButton.setActivated(true);
                        eraserButton.setActivated(false);

                        // Keeps the player's mode in step with the highlighted tool; tapping
                        // eraser while brush is active clears brush, highlights eraser and calls
                        // setIsErasing(true).
                        playerView.setIsErasing(false);
                        break;
                    case R.id.btn_eraser:
                        brushButton.setActivated(false);
                        eraserButton.setActivated(true);

                        playerView.setIsErasing(true);
                        break;
                }
            }
        };
        brushButton.setOnClickListener(toolButtonListener);
        eraserButton.setOnClickListener(toolButtonListener);

        // onclick for "clear"
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerView.resetToOriginalUnstabilizedFilteredVideo();
            }
        });

        // onclick for "undo"
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerView.undoDrawingMask();
            }
        });
    }
}
