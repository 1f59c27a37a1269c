// Stand-in for PolygonImageView (net.grobas.view): a plain ImageView inflated from XML.
package net.grobas.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PolygonImageView extends ImageView {

    public PolygonImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
