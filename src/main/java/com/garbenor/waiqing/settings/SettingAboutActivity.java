package com.garbenor.waiqing.settings;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.common.SimpleEventExecuteUI;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;
import com.garbenor.core.update.UpdateManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.Guidance;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.GuideActivity;
import com.garbenor.waiqing.ui.a.web.WebViewActivity;
import com.garbenor.waiqing.utils.BundleBuilder;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.Calendar;

public class SettingAboutActivity extends BaseActivity implements OnClickListener{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		TextView textView = (TextView) findViewById(R.id.tvAboutInfo);
		textView.setText(getString(R.string.setting_about_info) + SystemUtils.getVersionName(this));
		
		textView = (TextView) findViewById(R.id.tvTime);
		Calendar now = Calendar.getInstance();
		SpannableStringBuilder builder = new SpannableStringBuilder(getString(R.string.setting_about_copyright, now.get(Calendar.YEAR)+" "));
		builder.setSpan(new RelativeSizeSpan(1.1f), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(builder);
		
		ImageView ivLogo = (ImageView)findViewById(R.id.ivLogo);
		Guidance guid = Guidance.read();
		// Without stored guidance the image source is null, so the logo falls back to the bundled
		// default drawable.
		if(guid != null){
			XApplication.setBitmap(ivLogo, guid.about, R.drawable.setting_about_logo);
		}else{
			XApplication.setBitmap(ivLogo, null, R.drawable.setting_about_logo);
		}
		
		View btnIntro = findViewById(R.id.btnIntro);
		if(btnIntro != null){
			// INVISIBLE rather than GONE keeps the button's space in the layout, so the rest of
			// the screen does not shift.
			if(GuideActivity.UseGuide){
				btnIntro.setVisibility(View.VISIBLE);
				btnIntro.setOnClickListener(this);
			}else{
				btnIntro.setVisibility(View.INVISIBLE);
			}
		}
		
		View viewBottom = findViewById(R.id.viewBottom);
		ImageView ivBottom = (ImageView) findViewById(R.id.viewBottomImg);
		Drawable drawable =ivBottom.getDrawable();
		// With no drawable the margin is left as the layout set it, which also avoids dividing by
		// a zero intrinsic width.
		if(drawable != null){
			// The margin is the image height scaled to screen width, minus 100dp; e.g. a 720x240
			// image on a 1080px screen gives 1080*240/720 = 360px minus dipToPixel(100).
			// Multiplying before the integer division keeps precision.
			WUtils.setViewMarginBottom(viewBottom,
					XApplication.getScreenWidth()
					* drawable.getIntrinsicHeight()
							/ drawable.getIntrinsicWidth() - WUtils.dipToPixel(100));
		}
		
		findViewById(R.id.tvUpdate).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new SimpleEventExecuteUI(SettingAboutActivity.this, UpdateManager.getInstance().requestCheckUpdate());
			}
		});
		findViewById(R.id.tvPrivacyPolicy).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toWebActivity(R.string.setting_privacy_policy);
			}
		});
		findViewById(R.id.tvUserAgreement).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toWebActivity(R.string.setting_user_agreement);
			}
		});
	}
	

	@SuppressLint("DefaultLocale")
	private void toWebActivity(int textId) {
		// The privacy policy maps to type 1 and every other text id maps to 2, so the URL becomes
		// the private URL plus "?type=1" or "?type=2".
		int type = (textId == R.string.setting_privacy_policy? 1 : 2);
		SystemUtils.launchActivity(this, WebViewActivity.class, new BundleBuilder()
				.putString("url", WQApplication.getPrivateUrl() + "?type=" + type)
				.putString("title", deleteChar(getString(textId)))
				.build());
	}

	/**
	 * Strips one leading 《 and one trailing 》 if present, e.g. "《ABC》" becomes "ABC"; other
	 * strings, including empty ones, come back unchanged.
	 */
	private String deleteChar(String string) {
		int length = string.length();
		return string.substring(string.startsWith("《")?1:0, string.endsWith("》")? length - 1 : length);
	}


	@Override
	protected void onInitAttribute(BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mTitleTextStringId = R.string.setting_title_about;
		baseAttribute.mActivityLayoutId = R.layout.setting_activity_about;
	}

	@Override
	public void onClick(View v) {
		// Only the intro button is routed here; the from_about flag tells the guide screen it was
		// opened from this page.
		if (v.getId() == R.id.btnIntro) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("from_about", true);
			SystemUtils.launchActivity(this, GuideActivity.class, bundle);
		}
	}

	

}
