/*
 * Builds a full-width guide bubble over a dimmed Activity. The bubble points with an arrow and
 * shows one of four hint texts, picked by the type given to the constructor. The constructor does
 * all the work through layout_view: it inflates the layout, picks the arrow image, text and arrow
 * margin for the type, and configures the popup window. The host Activity's window drops to 40%
 * alpha during construction, and the dismiss listener restores full opacity. Dimming is therefore
 * tied to construction and dismissal, not to showing.
 */
package im.mera.meraim_android.UtilsViews;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import im.mera.meraim_android.R;

public class wm_GroupGuidePopupWindow extends PopupWindow{

    private Context m_context;
    private wm_TextView m_show_textview;
    private ImageView m_header_image;
    /**
     * One of the WM_USERGUIDETYPE_GROUP values, set once in the constructor and read only while
     * the layout is built.
     */
    private int m_type;

    /**
     * 向导
     */
    public static int WM_USERGUIDETYPE_GROUP1 = 1;          //群列表ID
    public static int WM_USERGUIDETYPE_GROUP2 = 2;          //群列表Name
    public static int WM_USERGUIDETYPE_GROUP3 = 3;          //群聊天详情
    public static int WM_USERGUIDETYPE_GROUP4 = 4;          //创建群

    public wm_GroupGuidePopupWindow(Context _context, int _type) {

        super(_context);
        m_context = _context;
        m_type = _type;

        layout_view();
    }

    private void layout_view()
    {
        LayoutInflater inflater = (LayoutInflater) m_context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.wm_layout_group_guide, null);

        m_show_textview = (wm_TextView) popupView.findViewById(R.id.guide_text);
        m_header_image = (ImageView) popupView.findViewById(R.id.guide_header);

        //--set margin
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        String show_text = null;
        int image_resource = 0;
        // Types 1 and 2 use the bubble_arrow_l image inset 30dp from the right edge of
        // guide_content_layout, and types 3 and 4 use bubble_arrow inset 20dp. Any other value
        // matches no branch, leaving the image id at 0, the text null and the margins at zero.
        if (m_type == WM_USERGUIDETYPE_GROUP1)
        {
            image_resource = R.mipmap.bubble_arrow_l;
            show_text = m_context.getResources().getString(R.string.guide_choose_id);

            lp.setMargins(0, 0, dip2px(m_context, 30), 0);
            lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.guide_content_layout);
        }else if (m_type == WM_USERGUIDETYPE_GROUP2)
        {
            image_resource = R.mipmap.bubble_arrow_l;
            show_text = m_context.getResources().getString(R.string.guide_choose_name);

            lp.setMargins(0, 0, dip2px(m_context, 30), 0);
            lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.guide_content_layout);
        }else if (m_type == WM_USERGUIDETYPE_GROUP3)
        {
            image_resource = R.mipmap.bubble_arrow;
            show_text = m_context.getResources().getString(R.string.guide_chat_detail);

            lp.setMargins(0, 0, dip2px(m_context, 20), 0);
            lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.guide_content_layout);
        }else if (m_type == WM_USERGUIDETYPE_GROUP4)
        {
            image_resource = R.mipmap.bubble_arrow;
            show_text = m_context.getResources().getString(R.string.guide_create_groups);

            lp.setMargins(0, 0, dip2px(m_context, 20), 0);
            lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.guide_content_layout);
        }

        // The margins and the right-alignment rule reach the arrow only through this LayoutParams,
        // so it must be set after the branch above fills it.
        m_header_image.setImageResource(image_resource);
        m_header_image.setLayoutParams(lp);
        m_show_textview.setText(show_text);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupView.setLayoutParams(params);

        setContentView(popupView);

        ((Activity)(m_context)).getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        set_background_alpha(0.4f);

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        update();
        ColorDrawable dw = new ColorDrawable(0);
        this.setBackgroundDrawable(dw);

        //--set animation style
        this.setAnimationStyle(android.R.style.Animation_Dialog);

        // Undoes the 0.4 alpha by restoring 1. FLAG_DIM_BEHIND stays on the Activity window.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {

                set_background_alpha(1f);
            }
        });
    }

    /**
     * Converts dp to whole pixels, rounding to the nearest by adding 0.5 before truncating. For
     * 30dp at density 2.0 that is 60.5, stored as 60; at density 1.5 it is 45.5, stored as 45. A
     * null context gives 0.
     */
    protected int dip2px(Context context, float dpValue) {
        if (context == null)
        {
            return 0;
        }

        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    //--设置背景透明度
    private void set_background_alpha(float _alpha)
    {
        // Changes the alpha of the whole Activity window, not just the popup, on a scale from 0
        // (invisible) to 1 (opaque).
        WindowManager.LayoutParams lp = ((Activity)(m_context)).getWindow().getAttributes();
        lp.alpha = _alpha;
        ((Activity)(m_context)).getWindow().setAttributes(lp);
    }
}
