/*
 * Stand-in for the FancyButtons library's FancyButton (no registry serves it): a plain Button.
 */
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class FancyButton extends Button {
	public FancyButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
