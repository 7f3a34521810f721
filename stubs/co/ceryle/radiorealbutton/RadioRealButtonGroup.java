// Stand-in for RadioRealButton's RadioRealButtonGroup: a LinearLayout (horizontal, its default)
// holding RadioRealButtons declared inside it; it reports clicks to its listener and marks the
// clicked button selected. Only the members this app calls.
package co.ceryle.radiorealbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class RadioRealButtonGroup extends LinearLayout {
    public interface OnClickedButtonListener {
        void onClickedButton(RadioRealButton button, int position);
    }

    private OnClickedButtonListener listener;

    public RadioRealButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnClickedButtonListener(OnClickedButtonListener listener) {
        this.listener = listener;
    }

    /** Called by a child button on each click: selects it and tells the listener. */
    void buttonClicked(RadioRealButton button) {
        int position = -1;
        int index = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof RadioRealButton) {
                if (child == button) position = index;
                child.setSelected(child == button);
                child.setAlpha(child == button ? 1f : 0.5f);
                index++;
            }
        }
        if (listener != null) listener.onClickedButton(button, position);
    }
}
