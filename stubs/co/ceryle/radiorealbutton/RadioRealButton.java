// Stand-in for RadioRealButton's RadioRealButton: a Button whose clicks (touch or performClick)
// go to its parent RadioRealButtonGroup. Only the members this app calls.
package co.ceryle.radiorealbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class RadioRealButton extends Button {
    public RadioRealButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (getParent() instanceof RadioRealButtonGroup) {
            ((RadioRealButtonGroup) getParent()).buttonClicked(this);
        }
        return true;
    }
}
