/*
 * Shows one goods record as a pull-to-refresh list of titled sections of name/value rows, loaded
 * through "/report/goodsinfo" with the "id" extra. Above the list is a parallax header with a
 * looping picture pager. Each selected picture's blurred thumbnail cross-fades in as the header
 * background. mOrignalPics is the shared picture list: load results, the photo viewer result and
 * finished edits write it, and the header, pager, indicator and upload count read it. The header
 * only appears when the settings pull-down event has set mIsShowPic and the list is non-empty.
 * Adding pictures runs in order: photo picker, file upload, then "/report/goods/edit" with the
 * uploaded URLs, whose success stores the new list.
 */
package com.garbenor.waiqing.ui.report.goods;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.garbenor.adapter.BlankAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.common.pulltorefresh.SimplePullToRefreshPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.NameObject;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.bmp.XBitmapProvider;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.view.PageIndicator;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.UploadFileHandler;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.choose.ChoosePhotoActivity;
import com.garbenor.waiqing.baseui.WQScreen;
import com.garbenor.waiqing.ui.HttpParamActivityPlugin;
import com.garbenor.waiqing.ui.HttpParamActivityPluginLoadEventParamProvider;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.ui.XUploadFileActivityPlugin;
import com.garbenor.waiqing.ui.a.common_modules.CommonUtils;
import com.garbenor.waiqing.ui.a.pulltorefresh.ParallaxPullDownActivityPlugin;
import com.garbenor.waiqing.ui.a.pulltorefresh.ParallaxXScreenViewParentProvider;
import com.garbenor.waiqing.ui.a.pulltorefresh.ParallaxXScreenViewTitleScrollPlugin;
import com.garbenor.waiqing.ui.a.pulltorefresh.SimplePullDownToRefreshPlugin;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.FastBlurHelper;
import com.garbenor.waiqing.utils.WUtils;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商品详情
 *
 */
public class GoodsDetailActivity extends PullToRefreshActivity
		implements UploadFileHandler.OnUploadListener,
		ParallaxPullDownActivityPlugin.ParallaxUIProvider, ViewPager.OnPageChangeListener{
	
	/**
	 * One labelled row of a section, rendered as a goods_adapter_price_item view by
	 * GoodsDetailAdapter.
	 */
	private static class Item implements Serializable{
		private static final long serialVersionUID = 1L;

		String name;
		String val;
		
		int flag;//1 时以蓝色显示
	}
	
	/**
	 * One section of the detail list: a title plus its rows; items starts as an empty list, so a
	 * section whose rows are never filled iterates with nothing.
	 */
	private static class GoodsInfo implements Serializable{

		private static final long serialVersionUID = 1L;

		String title;
		
		@JsonAnnotation(listItem=Item.class)
		List<Item> items = Collections.emptyList();
	}
	
	/**
	 * Renders each section into one recycled row whose llPrices container is emptied and refilled
	 * on every bind, so rows from a previous section never linger.
	 */
	private static class GoodsDetailAdapter extends SetBaseAdapter<GoodsInfo>{

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.goods_detail_adapter);
			}
			SimpleViewHolder holder = SimpleViewHolder.get(convertView);
			LinearLayout llPrices = (LinearLayout) holder.findView(R.id.llPrices);
			
			TextView tvTitle = (TextView) holder.findView(R.id.subTitle);
			LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) tvTitle.getLayoutParams();
			GoodsInfo info = (GoodsInfo) getItem(position);
			
			// The section whose title equals the localized goods_info string is laid out
			// specially: its goods_name row becomes the large title text instead of a row, and a
			// goods_explain row is skipped when empty, otherwise preceded by a gray separator.
			if(info.title.equals(WUtils.getString(R.string.goods_info))){
				llPrices.removeAllViews();
				for(Item item : info.items){
					if(item.name.equals(WUtils.getString(R.string.goods_name))){
						// Changes the height on the title's existing LayoutParams object in place;
						// 75 dp is converted to pixels for the current screen.
						layoutParam.height = WUtils.dipToPixel(75);//75dp
						tvTitle.setBackgroundResource(R.drawable.gen_list_withe);
						tvTitle.setTextSize(18);
						tvTitle.setText(item.val);
					}else{
						// For example, a goods_explain row with val "" is dropped without a
						// separator, while one with text gets the separator and then a normal row.
						if(item.name.equals(WUtils.getString(R.string.goods_explain))){
							if(TextUtils.isEmpty(item.val)){
								continue;
							}
							WUtils.inflate(parent.getContext(), R.layout.seperator_list_gray, llPrices);
						}
						RelativeLayout rl = (RelativeLayout) SystemUtils.inflate(parent.getContext(), R.layout.goods_adapter_price_item);
						TextView tvName = (TextView) rl.findViewById(R.id.tvName);
						TextView tvInfo = (TextView) rl.findViewById(R.id.tvInfo);
						tvName.setText(item.name);
						tvInfo.setText(item.val);
						if(item.flag == 1){
							SystemUtils.setTextColorResId(tvName, R.color.blue);
							SystemUtils.setTextColorResId(tvInfo, R.color.blue);
						}
						llPrices.addView(rl);
					}
				}
			}else{
				// Every other section shows its title as a 60 dp gray header at 16 sp, with rows
				// built by updatePrices.
				tvTitle.setBackgroundColor(tvTitle.getResources().getColor(R.color.statistic_bg));
				tvTitle.setText(info.title);
				layoutParam.height = WUtils.dipToPixel(60);
				tvTitle.setLayoutParams(layoutParam);
				tvTitle.setTextSize(16);
				// Same llPrices view looked up above, reused as the row container.
				LinearLayout llItemContainer = (LinearLayout) holder.findView(R.id.llPrices);
				updatePrices(llItemContainer, info.items);
			}
			
			return convertView;
		}
		
		/**
		 * Empties the container, then inflates one row per item in list order; an item with flag 1
		 * turns both its name and value blue, and an empty list leaves the container empty.
		 */
		public void updatePrices(LinearLayout llItemContainer,List<Item> list){
			llItemContainer.removeAllViews();
			for(Item item : list){
				RelativeLayout rl = (RelativeLayout) SystemUtils.inflate(llItemContainer.getContext(), R.layout.goods_adapter_price_item);
				TextView tvName = (TextView) rl.findViewById(R.id.tvName);
				TextView tvInfo = (TextView) rl.findViewById(R.id.tvInfo);
				tvName.setText(item.name);
				tvInfo.setText(item.val);
				if(item.flag == 1){
					SystemUtils.setTextColorResId(tvName, R.color.blue);
					SystemUtils.setTextColorResId(tvInfo, R.color.blue);
				}
				llItemContainer.addView(rl);
			}
		}
		
	}

	/**
	 * Pager adapter for the header pictures; it holds its own copy of the list, refreshed only
	 * through setChoosePics.
	 */
	private GoodsInfoPagerAdapter mPicPagerAdapter;
	private PageIndicator mPageIndicator;
	private ParallaxPullDownActivityPlugin mParallaxPullDownPlugin;
	private ViewPager mViewPager;
	private View mHeadView;
	private View mHeadAddPicView;

	
	private GoodsDetailAdapter mAdapter;
	private BlankAdapter mHeadBackgroundAdapter;
	
	private XUploadFileActivityPlugin mUploadHelper;
	
	/**
	 * Edit permission from the last load; it is only read from the response when mIsShowPic is
	 * true, and it is passed to the photo viewer.
	 */
	private boolean is_can_edit;
	
	private final int REQUEST_CHOOSE_PHOTOS 	= 30000;
	private final int REQUEST_LOAD_PICS 		= 30001;
	
	/**
	 * Upper bound on pictures per goods, used to work out how many more the picker may return.
	 */
	private final int PICTURE_TOTAL_NUM 		= 10;

	/**
	 * Set from the settings event on pull-down; the header and the edit controls depend on it.
	 */
	private boolean mIsShowPic;

	/**
	 * Current picture URLs; it is cleared in place on load, but replaced by new list objects after
	 * the viewer returns or an edit succeeds.
	 */
	private List<String> mOrignalPics = new ArrayList<String>();
	private String goodsId;
	/**
	 * Deduplicated local paths of the batch now uploading; onUploadFinish maps each one to its
	 * uploaded URL.
	 */
	private List<String> mToUploadFilePath = new ArrayList<String>();
	
	/**
	 * Blurred header backgrounds keyed by picture URL; soft references let memory pressure drop
	 * them, after which updateBg simply blurs again.
	 */
	private Map<String, SoftReference<Bitmap>> mBlurBitmaps = new HashMap<String, SoftReference<Bitmap>>();
	
    /**
     * Event runners are registered before the plugins that push those event codes; every request
     * also gets the goods id and client-mode flag from the parameter plugin.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        goodsId = getIntent().getStringExtra("id");
        mEventManager.registerEventRunner("/report/goodsinfo", new SimpleGetListRunner("/report/goodsinfo", GoodsInfo.class));
        mEventManager.registerEventRunner("/report/goods/edit", new SimpleRunner("/report/goods/edit"));
		registerPlugin(new SimplePullToRefreshPlugin(mPullToRefreshPlugin, mAdapter).setLoadEventCode("/report/goodsinfo")
				.setLoadEventParamProvider(new HttpParamActivityPluginLoadEventParamProvider(this)));
		registerPlugin(new HttpParamActivityPlugin() {
			
			@Override
			public void onAddHttpParam(HashMap<String, String> params) {
				// Reads the same "id" extra as the goodsId field, so both always carry the same
				// value.
				String goodsId = getIntent().getStringExtra("id");
				params.put("id", goodsId);
				params.put("is_client_mode", WUtils.booleanToHttpValue(GoodsActivity.isClientMode()));
			}
		});
		registerPlugin(mUploadHelper = new XUploadFileActivityPlugin(this));
		registerPlugin(new ParallaxXScreenViewTitleScrollPlugin(getViewTitle()));
    }

	/**
	 * Uses the "title" extra as the screen title, falling back to the goods_detail string when it
	 * is null or empty.
	 */
	@Override
	protected void onInitAttribute(BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		String title = getIntent().getStringExtra("title");
		baseAttribute.mActivityLayoutId = R.layout.activity_simple_pulltorefresh;
		if(TextUtils.isEmpty(title)){
			baseAttribute.mTitleTextStringId = R.string.goods_detail;
		}else{
			baseAttribute.mTitleText = title;
		}
	}

	@Override
	protected void onInitPullToRefreshPlugin() {
		super.onInitPullToRefreshPlugin();
		// The parallax header starts hidden and is shown only by updateHeadView once pictures and
		// the setting allow it.
		registerPlugin(mParallaxPullDownPlugin = new ParallaxPullDownActivityPlugin(mPullToRefreshPlugin, this)
				.setParallaxViewParentProvider(new ParallaxXScreenViewParentProvider()));
		mParallaxPullDownPlugin.setShow(false);
		
		mEventManager.registerEventRunner("/more/setting/get", new SimpleRunner("/more/setting/get"));
		registerPlugin(new SimplePullDownToRefreshPlugin("/more/setting/get", new EventManager.OnEventListener() {
			
			@Override
			public void onEventRunEnd(Event event) {
				// mIsShowPic is only consulted when "/report/goodsinfo" ends, so the header
				// reflects whatever value was stored at that moment.
				if (event.isSuccess()) {
					JSONObject object = event.findReturnParam(JSONObject.class);
					mIsShowPic = CommonUtils.getComSetting(object, "4");
				}
			}
		}).setParamProvider(new SimplePullToRefreshPlugin.LoadEventParamProvider() {
			
			@Override
			public Object buildLoadEventParam(SimplePullToRefreshPlugin plugin) {
				return CommonUtils.buildGoodsPicComSettingParams();
			}
		}));
	}



	/**
	 * Builds the list as three sections: a 10 dp top spacer shown only while the picture header is
	 * hidden, the detail sections, and a 150 dp footer that stays shown.
	 */
	@Override
	public ListAdapter onCreateAdapter() {
		SectionAdapter sectionAdapter = new SectionAdapter();
		mHeadBackgroundAdapter = new BlankAdapter(WUtils.dipToPixel(10));
		mHeadBackgroundAdapter.setBackgroundColor(WUtils.getColor(R.color.statistic_bg));
		sectionAdapter.addSection(mHeadBackgroundAdapter);
		mHeadBackgroundAdapter.setIsShow(true);
		sectionAdapter.addSection(mAdapter = new GoodsDetailAdapter());
		BlankAdapter footAdapter = new BlankAdapter(WUtils.dipToPixel(150));
		footAdapter.setBackgroundColor(WUtils.getColor(R.color.statistic_bg));
		sectionAdapter.addSection(footAdapter);
		footAdapter.setIsShow(true);
		return sectionAdapter;
	}

	@Override
	public View onCreateView() {
		// The pager adapter starts from a copy of mOrignalPics; later picture lists reach it
		// through setChoosePics.
		mHeadView = SystemUtils.inflate(this, R.layout.goods_detail_image_show);
		
		mViewPager = (ViewPager) mHeadView.findViewById(R.id.vp);
		mPageIndicator = (PageIndicator) mHeadView.findViewById(R.id.pi);
		mPageIndicator.setSelectColor(-13006633);
		mPageIndicator.setNormalColor(-3883597);
		mPageIndicator.setIndicatorSize(WUtils.dipToPixel(8));
		mPageIndicator.setIndicatorSpacing(WUtils.dipToPixel(4));
		mPicPagerAdapter = new GoodsInfoPagerAdapter(mOrignalPics,this);
		mViewPager.setAdapter(mPicPagerAdapter);
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setOffscreenPageLimit(1);
		
 		mHeadView.findViewById(R.id.ivBackT).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
 		// The in-header add-picture control stays hidden until a load reports that editing is
 		// allowed.
 		mHeadAddPicView = mHeadView.findViewById(R.id.tvAddPic);
		mHeadAddPicView.setVisibility(View.GONE);
		mHeadAddPicView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchChoosePhoto();
			}
		});
		return mHeadView;
	}
	
	@Override
	public View getChangeHeightView() {
		return null;
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	/**
	 * Maps the pager position to a real picture, updates the indicator, and applies a cached blur
	 * or builds one off the UI thread. For example, with 3 pictures and the pager at 7, index 7 %
	 * 3 = 1 is used.
	 */
	public void updateBg(){
		int index = getCurrentItem();
		mPageIndicator.setPageCurrent(index);
		final String url = mOrignalPics.get(index);
		SoftReference<Bitmap> softReference = mBlurBitmaps.get(url);
		Bitmap bmp = softReference == null ? null : softReference.get();
		if(bmp == null){
			WQApplication.runOnBackground(new Runnable() {
				
				@Override
				public void run() {
					BitmapFactory.Options options = new BitmapFactory.Options();
			        if(Build.VERSION.SDK_INT>=11) {
			            options.inMutable= true;
			        }
			        options.inPurgeable = true;
			        options.inInputShareable = true;
			        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
			        .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			        .cacheInMemory(false)
			        .cacheOnDisk(false)
			        .decodingOptions(options)
			        .considerExifParams(true)
			        .bitmapConfig(Bitmap.Config.RGB_565)
			        .build();
			        
			        // Decodes a thumbnail at half the screen width in RGB_565, bypassing the image
			        // loader's memory and disk caches; the blur is cached separately in
			        // mBlurBitmaps.
			        Bitmap preBmp = XBitmapProvider.getImageLoader().loadImageSync(getThumbUrl(url),new ImageSize(XApplication.getScreenWidth() / 2, XApplication.getScreenWidth() / 2),
			        		displayOptions);
			        // On a failed load nothing is cached or shown, so the next selection of this
			        // page tries again.
			        if(preBmp == null){
			        	return;
			        }
			        // Blurs a mutable copy instead of the loaded bitmap.
			        final Bitmap newBmp = preBmp.copy(preBmp.getConfig(), true);
			        final Bitmap blurBmp = FastBlurHelper.doBlur(newBmp, 16, false);
			        
			        WQApplication.runOnUIThread(new Runnable() {
						
						@Override
						public void run() {
							// Runs on the UI thread, so the map and the view are only touched
							// there; the result is applied only if its URL is still the current
							// page, so a slow load for a page swiped away never overwrites the
							// newer background.
							mBlurBitmaps.put(url, new SoftReference<Bitmap>(blurBmp));
							int currentIndex = getCurrentItem();
							String currentUrl = mOrignalPics.get(currentIndex);
							if(TextUtils.equals(url, currentUrl)){
								setHeadViewBg(blurBmp);
							}
						}
					});
				}
			});
		}else{
			setHeadViewBg(bmp);
		}
	}
	
	/**
	 * Cross-fades from the current background to bmp over 800 ms. A previous TransitionDrawable is
	 * unwrapped to its end layer so transitions never nest, and with no background the fade starts
	 * from a fixed translucent colour.
	 */
	private void setHeadViewBg(Bitmap bmp){
		Drawable oldDrawable = mHeadView.getBackground();
		if(oldDrawable == null) {
			oldDrawable = new ColorDrawable(0x7F313131);
		} else if (oldDrawable instanceof TransitionDrawable) {
			oldDrawable = ((TransitionDrawable)oldDrawable).getDrawable(1);
		}
		TransitionDrawable drawable = new TransitionDrawable(new Drawable[]{
				oldDrawable, new BitmapDrawable(getResources(),bmp)});
		WUtils.setViewBackground(mHeadView, drawable);
		drawable.startTransition(800);
	}

	@Override
	public void onPageSelected(int position) {
		updateBg();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled or failed results change nothing.
		if(resultCode != RESULT_OK){
			return;
		}

		if(requestCode == REQUEST_LOAD_PICS){
			// The photo viewer returns the full, possibly edited, list under "pics", which
			// replaces the current list and redraws the header.
			mOrignalPics = (List<String>)data.getSerializableExtra("pics");
			updateHeadView();
		}else if(requestCode == REQUEST_CHOOSE_PHOTOS){			
			// Each chosen NameObject's id is used as a local file path. The path list keeps each
			// non-empty id once for the URL mapping after upload, the upload collection gets every
			// non-empty id, and an empty selection starts no upload.
			ArrayList<NameObject> pics = (ArrayList<NameObject>) data.getSerializableExtra("pics");
			if (pics.size() > 0) {
				setIdTag("pic_type", "1");
				Collection<UploadFileHandler.FileInfo> collection = new ArrayList<UploadFileHandler.FileInfo>();
				mToUploadFilePath.clear();
				for (NameObject no : pics) {
					String name = no.getId();
					if(!TextUtils.isEmpty(name) && !mToUploadFilePath.contains(name)){
						mToUploadFilePath.add(name);
					}
					if(!TextUtils.isEmpty(name)){
						collection.add(new UploadFileHandler.FileInfo(name, "3"));
					}
				}
				mUploadHelper.setFileInfo(collection);
				mUploadHelper.requestUpload();
			}	
		}
		
	}

	@Override
	protected void onTitleRightButtonClicked(View btn) {
		super.onTitleRightButtonClicked(btn);
		launchChoosePhoto();
	}
	
	/**
	 * Ignored while an upload is running. Otherwise the picker limit is 10 minus the current
	 * count: with 7 pictures it allows 3, and with 10 or more only a toast appears.
	 */
	private void launchChoosePhoto(){
		if(mUploadHelper.isUploading()){
			return;
		}
		int remain = PICTURE_TOTAL_NUM - mOrignalPics.size();
		if(remain <= 0){
			mToastManager.show(R.string.goods_info_a_good_can_upload_pics);
			return;
		}
		mToastManager.show(WUtils.getString(R.string.goods_add_max_photos_tips) + remain + WUtils.getString(R.string.zhang));
		Bundle bundle = new Bundle();
		bundle.putInt("maxchoosecount", remain);
		SystemUtils.launchActivityForResult(this, ChoosePhotoActivity.class, bundle, REQUEST_CHOOSE_PHOTOS);
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		
		if(event.isEventCode("/report/goodsinfo")){
			if(event.isSuccess()){
				// Refills the existing list from the response's "pics" array, then shows the title
				// button and the header add control when settings and permission both allow
				// editing.
				mOrignalPics.clear();
				JSONObject data = event.findReturnParam(JSONObject.class);
				JsonParseUtils.parseArrays(data, mOrignalPics, "pics", String.class);
				if(mIsShowPic){
					is_can_edit = WUtils.safeGetBoolean(data, "is_can_edit");
					if(is_can_edit){
						WQScreen.setTitleRightTextButtonBg(addTextButtonInTitleRight(R.string.goods_add_pics),
								getBaseScreen(), R.drawable.selector_btn2_h60_gray);
						mHeadAddPicView.setVisibility(View.VISIBLE);
					}
				}
				updateHeadView();
			}
		}else if(event.isEventCode("/report/goods/edit")){
			if(event.isSuccess()){
				// Result "1" shows the add-photos success toast and "2" the delete success toast;
				// the list stored under "pics" by onUploadFinish, when returned here, replaces
				// mOrignalPics.
				String result = event.findParam(String.class);
				if("1".equals(result)){
					ToastManager.getInstance(this).show(R.string.goods_add_photos_success);
				}else if("2".equals(result)){
					ToastManager.getInstance(this).show(R.string.goods_delete_photos_success);
				}
				List<String> list = (List<String>) setIdTag("pics", null);
				if(list != null){
					mOrignalPics = list;
				}
				updateHeadView();
			}
		}
	}
	
	/**
	 * With no pictures or the setting off, hides the parallax header and shows the top spacer;
	 * otherwise the reverse, and the pictures are loaded into the pager.
	 */
	private void updateHeadView(){
		if(mOrignalPics.size() <= 0 || !mIsShowPic){
			mParallaxPullDownPlugin.setShow(false);
			mHeadBackgroundAdapter.setIsShow(true);
		}else{
			mParallaxPullDownPlugin.setShow(true);
			mHeadBackgroundAdapter.setIsShow(false);
			setChoosePics(mOrignalPics);
		}
	}
	
	/**
	 * The indicator is hidden for a single picture. Detaching and reattaching the adapter makes
	 * the pager rebuild every page for the new list, and the explicit onPageSelected call
	 * refreshes the background even though no swipe happened.
	 */
	public void setChoosePics(List<String> list){
		mPageIndicator.setPageCount(list.size());
		if(list.size() > 1){
			mPageIndicator.setVisibility(View.VISIBLE);
		}else{
			mPageIndicator.setVisibility(View.GONE);
		}
		mPicPagerAdapter.setChoosePic(list);
		mViewPager.setAdapter(null);
		mViewPager.setAdapter(mPicPagerAdapter);
		onPageSelected(mViewPager.getCurrentItem());
	}
	
	/**
	 * Requires at least one picture, which updateHeadView guarantees before the pager is filled,
	 * since the real count is the divisor.
	 */
	public int getCurrentItem(){
		return mViewPager.getCurrentItem() % mPicPagerAdapter.getRealCount();
	}

	/**
	 * Appends each uploaded URL, mapped from its local path, to a copy of the current list and
	 * drops the mapping. It sends the new URLs as the add_pics JSON array with the goods id, and
	 * parks the combined list under "pics" for the edit result.
	 */
	@Override
	public void onUploadFinish() {
		JSONArray array = new JSONArray();
		Propertys propertys = new Propertys();
		List<String> list = new ArrayList<String>(mOrignalPics);
		for (String string : mToUploadFilePath) {
			String url = mUploadHelper.getUrl(string);
			list.add(url);
			mUploadHelper.removeUrl(string);
			array.put(url);
		}
		propertys.put("id", goodsId);
		propertys.put("add_pics", array);
		HashMap<String, String> params = propertys.toMap();
		setIdTag("pics", list);
		pushEvent("/report/goods/edit", params, setIdTag("pic_type", "0"));
	}
	
	/**
	 * Asks for a thumbnail sized to the screen width in both dimensions.
	 */
	private String getThumbUrl(String url){
		return WQApplication.getThumbUrl(url, XApplication.getScreenWidth(), XApplication.getScreenWidth());
	}
	
	private class GoodsInfoPagerAdapter extends PagerAdapter{
		
		private BaseActivity mContext;
		private ArrayList<String> mChoosePics;

		public GoodsInfoPagerAdapter(List<String> list , BaseActivity context) {
			mChoosePics = new ArrayList<String>(list);
			mContext = context;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Wraps the virtual position onto the real list, e.g. position 5 with 3 pictures shows
			// picture 2.
			position = position % getRealCount();
			View view = getView(position, container);
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		public int getRealCount(){
			return mChoosePics.size();
		}
		
		@Override
		public int getCount() {
			int count = getRealCount();
			// Any count above one yields 1000 virtual pages so swiping appears to loop; zero or
			// one picture gives the real count.
			return count > 1 ? (count == 2 ? 1000 : 1000) : count;
		}
		
		public void setChoosePic(List<String> list){
			mChoosePics.clear();
			mChoosePics.addAll(list);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Builds a fresh ImageView per page; tapping opens the photo viewer with the whole list
		 * and edit flag, whose result returns under REQUEST_LOAD_PICS.
		 */
		protected View getView(int position, ViewGroup parent) {
			ImageView imageView = new ImageView(mContext);
			final String url = mChoosePics.get(position);
			XApplication.setBitmap(imageView, getThumbUrl(url),0);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GoodsDetailLookPhotosActivity.lauch(mContext, goodsId, url, mChoosePics,
							is_can_edit, REQUEST_LOAD_PICS);
				}
			});
			
			return imageView;
		}

		/**
		 * POSITION_NONE makes the pager discard and recreate every page whenever its data changes.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}
	
}
