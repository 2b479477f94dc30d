// Stand-in for the Cardboard VR SDK (a device SDK served by no registry),
// written for this project so its code runs.
package com.google.vrtoolkit.cardboard;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/** Activity base that forwards pause/resume to its CardboardView and turns taps into triggers. */
public class CardboardActivityActionBar extends Activity {

    private CardboardView cardboardView;
    private boolean convertTapIntoTrigger;
    private GestureDetector gestureDetector;

    public void setCardboardView(CardboardView view) {
        cardboardView = view;
    }

    public void setConvertTapIntoTrigger(boolean enabled) {
        convertTapIntoTrigger = enabled;
    }

    /** Called on a trigger; subclasses override it. */
    public void onCardboardTrigger() {
    }

    @Override
    public void onResume() {
        super.onResume();
        if (cardboardView != null) {
            cardboardView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (cardboardView != null) {
            cardboardView.onPause();
        }
        super.onPause();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    if (convertTapIntoTrigger) {
                        onCardboardTrigger();
                    }
                    return false;
                }
            });
        }
        gestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }
}
