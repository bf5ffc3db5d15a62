// Stand-in for the StartApp SDK, which these machines can't have: a plain placeholder banner,
// white text on orange, that shows at once and reaches no ad server.
package com.startapp.android.publish.banner.banner3d;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.startapp.android.publish.banner.BannerListener;

public class Banner3D extends TextView {
	public Banner3D(Context context) {
		super(context);
		setText("StartApp");
		setTextColor(Color.WHITE);
		setBackgroundColor(0xFFE65100);
		setGravity(Gravity.CENTER);
		setPadding(48, 16, 48, 16);
	}

	public void setBannerListener(BannerListener listener) {
	}
}
