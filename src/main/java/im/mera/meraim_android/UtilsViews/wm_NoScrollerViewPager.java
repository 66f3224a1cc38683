package im.mera.meraim_android.UtilsViews;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class wm_NoScrollerViewPager extends ViewPager {

	private boolean m_is_paging_enabled;

	public wm_NoScrollerViewPager(Context context) {
		super(context);
		this.m_is_paging_enabled = true;
	}

	public wm_NoScrollerViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.m_is_paging_enabled = true;
	}
}
