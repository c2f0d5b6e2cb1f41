/*
 * Builds a white bottom bar of buttons and adds it to the activity's XScreenView once the plugin
 * is attached. When the activity's fun id is "110" the bar is built at once. Otherwise a runner is
 * registered and a request for available cold-visit processes is pushed, and the bar is built only
 * when that event ends, with a cold-visit button added to the end of the shared buttons list if
 * the reply holds any entries. bottomView stays null until a build finds the screen view.
 */
package com.garbenor.waiqing.ui.clientvisit2.plugin;

import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.baseui.XScreenView;
import com.garbenor.waiqing.ui.clientvisit2.http.FindAvailableVisitProcessesRunner;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;
import com.garbenor.web.XWebViewActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class BottomViewPlugin extends ActivityPlugin<BaseActivity> implements BaseActivity.OnActivityEventEndPlugin {
    private View.OnClickListener listener;
    private List<ButtonInfo> buttons;
    private LinearLayout bottomView;

    /**
     * The list is kept as given, not copied, so it must support add when the cold-visit request
     * can run.
     */
    public BottomViewPlugin(List<ButtonInfo> buttons){
        this.buttons = buttons;
    }
    public BottomViewPlugin(ButtonInfo buttonInfo){
        super();
        // mutable, a cold-visit button may be added later
        this.buttons = new ArrayList<>(Collections.singletonList(buttonInfo));
    }
    public BottomViewPlugin setListener(View.OnClickListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Only call this after the bar has been built; before that bottomView is null and this throws
     * a NullPointerException.
     */
    public void setVisibility(int visibility){
        bottomView.setVisibility(visibility);
    }

    @Override
    protected void onAttachActivity(BaseActivity activity) {
        super.onAttachActivity(activity);
        // A fun id of "110" skips the request, so these screens never get the cold-visit button.
        if ("110".equals(WUtils.getFunId(activity))){
           initBottomView(activity);
        }else {
            AndroidEventManager.getInstance().registerEventRunner("/api/visit-process/find-available-visit-processes",new FindAvailableVisitProcessesRunner());
            HashMap<String, String> gParam = new HashMap<>();
            gParam.put("followerUserId", IMKernel.getLocalUser());
            gParam.put("visitProcessType","COLD_VISIT");//冷拜访
            activity.pushEvent("/api/visit-process/find-available-visit-processes",gParam);
        }
    }

    private void initBottomView(BaseActivity activity) {
        // If the layout has no xscreen_view, nothing is built and bottomView stays null.
        View view = mActivity.findViewById(R.id.xscreen_view);
        if (view != null) {
            XScreenView screenView = (XScreenView) view;
            LinearLayout linearLayout = new LinearLayout(activity);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setGravity(Gravity.CENTER);
            linearLayout.setBackgroundColor(Color.WHITE);
            linearLayout.setPadding(SystemUtils.dipToPixel(activity, 15), SystemUtils.dipToPixel(activity, 5), SystemUtils.dipToPixel(activity, 15), SystemUtils.dipToPixel(activity, 5));
            linearLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            // The transparent divider is never seen; it only puts a 10dp gap between neighbouring
            // buttons.
            int dividerWidth = SystemUtils.dipToPixel(activity, 10);
            ShapeDrawable dividerDrawable = new ShapeDrawable(new RectShape());
            dividerDrawable.getPaint().setColor(Color.parseColor("#00000000"));
            dividerDrawable.setIntrinsicWidth(dividerWidth);
            dividerDrawable.setIntrinsicHeight(1);
            linearLayout.setDividerDrawable(dividerDrawable);

            buttons.forEach(it -> {
                // Inflating with linearLayout as root attaches the new view and returns
                // linearLayout itself, so the button just added is always its last child.
                ViewGroup emptyView = (ViewGroup) LayoutInflater.from(activity).inflate(com.garbenor.waiqing.ui.common_module.R.layout.clientvisit_bottom_btn_view, linearLayout);
                ViewGroup child = (ViewGroup) emptyView.getChildAt(emptyView.getChildCount() - 1);
                LinearLayout linearLayout1 = child.findViewById(com.garbenor.waiqing.ui.common_module.R.id.ll_container);
                LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) linearLayout1.getLayoutParams();
                // Only an exact 2.0 keeps double width; any other value, such as 1.5, falls back
                // to 1, so a 2.0 button beside a 1.0 button takes two thirds of the row.
                if (it.weight == 2.0f){
                    params1.weight = 2.0f;
                }else {
                    params1.weight = 1.0f;
                }
                linearLayout1.setLayoutParams(params1);
                // A background of 0 means none was given, so the default blue circle drawable is
                // used.
                if (it.background != 0){
                    linearLayout1.setBackgroundResource(it.background);
                }else {
                    linearLayout1.setBackgroundResource(com.garbenor.waiqing.ui.common_module.R.drawable.common_btn_circle_blue);
                }
                ImageView imageView = child.findViewById(com.garbenor.waiqing.ui.common_module.R.id.icon);
                // An icon of 0 hides the ImageView, so the text alone fills the button.
                if (it.icon != 0) {
                    imageView.setImageResource(it.icon);
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.GONE);
                }
                TextView textView = child.findViewById(com.garbenor.waiqing.ui.common_module.R.id.name);
                textView.setText(it.name);
                // The text colour follows background, not nameColor, because only the
                // four-argument constructor sets both; ButtonInfo("A", icon) gets the blue
                // background and white text.
                if (it.background != 0){
                    textView.setTextColor(mActivity.getColor(it.nameColor));
                }else {
                    textView.setTextColor(mActivity.getColor(com.garbenor.waiqing.ui.common_module.R.color.white));
                }
                // The tag carries the ButtonInfo so the shared plugin listener can tell which
                // button was tapped.
                child.setTag(it);
                // A button's own listener wins; otherwise the plugin listener set through
                // setListener is used, which may be null.
                child.setOnClickListener(it.listener != null ? it.listener : listener);
            });
            // The width of -1 is MATCH_PARENT and the height is 54dp.
            screenView.addBottomView(linearLayout, 1, new XScreenView.XScreenLayoutParams(-1, SystemUtils.dipToPixel(activity, 54)));
            bottomView = linearLayout;
        }
    }

    /**
     * A value of 0 in icon or background means unset, and weight defaults to 1.
     */
    public static class ButtonInfo{
        public ButtonInfo(String name, int icon){
            this.name = name;
            this.icon = icon;
        }
        public ButtonInfo(String name,int icon,int nameColor,int backgroundColor){
            this.name = name;
            this.icon = icon;
            this.nameColor = nameColor;
            this.background = backgroundColor;
        }
        public ButtonInfo(String name,int icon,float weight){
            this.name = name;
            this.icon = icon;
            this.weight = weight;
        }
        public String name;
        int icon;
        int nameColor;
        int background;
        float weight = 1f;
        public View.OnClickListener listener;

        ButtonInfo setListener(View.OnClickListener listener) {
            this.listener = listener;
            return this;
        }
    }

    @Override
    public void onActivityEventEnd(Event event) {
        // The bar is built whenever this event ends, even with a null or empty reply, so the
        // original buttons still show.
        if (event.isEventCode("/api/visit-process/find-available-visit-processes")){
            JSONArray array = event.findReturnParam(JSONArray.class);
            if (array != null && array.length() > 0){
                // The cold-visit button uses the two-argument constructor, so it gets no icon, the
                // default background and white text.
                buttons.add(new ButtonInfo(mActivity.getString(com.garbenor.waiqing.ui.common_module.R.string.visit_cold),0).setListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        XWebViewActivity.launch(mActivity,"/visit/cold");
                    }
                }));

            }
            initBottomView(mActivity);
        }
    }
}
