/*
 * Shows a goods item's photos in a pager and lets the user delete a photo, save it locally or make
 * it the goods cover. The delete button in the title bar and the set-cover menu item both push the
 * same "/report/goods/edit" event. onEventRunEnd tells them apart by whether the request params
 * hold cover_pic. A successful delete drops the photo and reloads the pager. A successful cover
 * change rewrites the locally stored Goods record on a background thread. When the screen closes,
 * it hands the remaining photo list back to the caller.
 */
package com.garbenor.waiqing.ui.report.goods;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garbenor.common.menu.Menu;
import com.garbenor.common.menu.MenuFactory;
import com.garbenor.common.menu.OnMenuClickListener;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.db.XDB;
import com.garbenor.core.http.HttpMapValueBuilder;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.core.permission.PermissionManager;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.RecentUseHelper;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.LookPhotosActivity2;
import com.garbenor.waiqing.ui.a.dialog.PositveButtonDialogClickListener;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class GoodsDetailLookPhotosActivity extends LookPhotosActivity2{
	
	private boolean isCanEdit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setUseLargeImage(true);
		super.onCreate(savedInstanceState);
		// Registered before any push, because both delete and set-cover send their requests to
		// this event code.
		mEventManager.registerEventRunner("/report/goods/edit", new SimpleRunner("/report/goods/edit"));
		
		setIsAutoHideTitle(false);
		setAddSaveBtn(false);
		
		// Defaults to false, so the delete button appears only when the caller passes isCanEdit as
		// true.
		isCanEdit = getIntent().getBooleanExtra("isCanEdit", false);
		
		addDeletePermissonOrNot();
	}
	
	/**
	 * Adds a delete icon at the right of the title bar, 14dp from the edge, but only when editing
	 * is allowed. Tapping it asks for confirmation before any request is sent.
	 */
	private void addDeletePermissonOrNot(){
		if(isCanEdit){
			ImageView iv_del = new ImageView(this);
			iv_del.setImageResource(R.drawable.nav2_btn_del);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.setMargins(0, 0, WUtils.dipToPixel(14), 0);
			getViewTitle().addView(iv_del, params);
			iv_del.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showYesNoDialog(R.string.ok, R.string.cancel, R.string.goods_sure_to_delete_image, new PositveButtonDialogClickListener() {
						
						@Override
						public void onPositiveButtonClicked(DialogInterface dialog) {
							// The page index is read when the user confirms, so the photo on
							// screen at that moment is the one deleted. The index is also passed
							// along with the event.
							int index = getViewPager().getCurrentItem();
							String pic = getPicProvider().get(index).getPic();
							JSONArray jsonArray = new JSONArray();
							Propertys propertys = new Propertys();
							// del_pics is a JSON array with exactly one entry, and onEventRunEnd
							// reads it back with optString(0).
							jsonArray.put(pic);
							propertys.put("id", getGoodsId());
							propertys.put("del_pics", jsonArray);
							HashMap<String, String> params = propertys.toMap();
							pushEvent("/report/goods/edit", params,index);
						}
					});
				}
			});
		}
	}
	
	/**
	 * Returns the "id" extra that lauch puts in; it is null if the activity was started without
	 * it.
	 */
	private String getGoodsId(){
		return getIntent().getStringExtra("id");
	}
	
	@Override
	public void finish() {
		Intent intent = new Intent();
		// Copies every photo still held by the provider, so the caller sees the list after any
		// deletions. The result is always RESULT_OK, even when nothing changed.
		intent.putExtra("pics", new ArrayList<String>(getPicProvider().getAllPic()));
		setResult(Activity.RESULT_OK, intent);
		super.finish();
	}

	public static void lauch(Activity activity,String id,String mainPic,ArrayList<String> pics,boolean isCanEdit,int requestCode){
		Intent intent = new Intent(activity, GoodsDetailLookPhotosActivity.class);
		intent.putExtra("id", id);
		intent.putExtras(buildLaunchBundle(mainPic, pics,isCanEdit));
		activity.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * The "pic", "pics" and "isCanEdit" keys here must match the extras this activity and its
	 * parent read.
	 */
	public static Bundle buildLaunchBundle(String mainPic,ArrayList<String> pics,boolean isCanEdit){
		final Bundle bundle = new Bundle();
		bundle.putString("pic", mainPic);
		bundle.putSerializable("pics", pics);
		bundle.putBoolean("isCanEdit", isCanEdit);
		return bundle;
	}
	
	@Override
	public void onEventRunEnd(final Event event) {
		super.onEventRunEnd(event);
		if(event.isEventCode("/report/goods/edit") && event.isSuccess()){
			// This is the HashMap that was passed to pushEvent, so it holds the keys this screen
			// sent in the request.
			HashMap<String, String> map = event.findParam(HashMap.class);
			final String cover_pic = map.get("cover_pic");
			// Delete requests never set cover_pic, so an empty value means the delete branch. For
			// example, {id, del_pics} leads to removal, while {id, cover_pic} leads to the cover
			// update.
			if(TextUtils.isEmpty(cover_pic)){
				mToastManager.show(R.string.goods_delete_photos_success);
				JSONArray jsonArray = WUtils.safeToJsonArray(map.get("del_pics"));
				String pic = jsonArray.optString(0);
				// The pager reloads only if the provider actually held that photo and removed it.
				boolean sign = getPicProvider().remove(pic);
				
				if(sign){
					reload();
				}
			}else{
				mToastManager.show(R.string.set_success);
				
				// The id is read on the calling thread before the work moves to the background
				// runnable.
				final String goodsId = getGoodsId();
				WQApplication.runOnBackground(new Runnable() {
					
					@Override
					public void run() {
						String table = RecentUseHelper.getTableName(Goods.class);
						// The cached Goods row in the recent-use table gets the new cover. If no
						// row exists for this id, nothing is written.
						Goods g = (Goods) XDB.getInstance().readById(table, goodsId,true);
						if(g != null){
							g.pic = cover_pic;
							XDB.getInstance().updateOrInsert(table, g);
						}
					}
				});
			}
		}
	}
	
	@Override
	public void onInitImageView(final ImageView imageView, final int position,
			final String url) {
		super.onInitImageView(imageView, position, url);
		
		imageView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				ArrayList<Menu> mList = new ArrayList<Menu>();
				mList.add(new Menu(1,R.string.goods_picture_save_to_local));
				mList.add(new Menu(2,R.string.goods_picture_set_screen));
				MenuFactory mFactory = MenuFactory.getInstance();
				OnMenuClickListener l = new OnMenuClickListener() {
					
					@Override
					public void onMenuClicked(Dialog dialog, Menu item) {
						// Menu id 1 saves the picture, and id 2 sets it as the cover.
						if(item.getId() == 1){
							// If storage access is already granted, the call returns true and the
							// picture is saved at once. Otherwise the listener saves it after the
							// permission request succeeds.
							if(PermissionManager.getInstance()
									.checkAndRequestStorageStatus(GoodsDetailLookPhotosActivity.this, new PermissionManager.SimpleRequestPermissionsListener(){
										
										@Override
										protected void onRequestPermissionsResultOk(BaseActivity activity,
												String permission) {
											WUtils.savePictureToLocal(GoodsDetailLookPhotosActivity.this, getLoadUrl(url));
										}
									})){
								
							WUtils.savePictureToLocal(GoodsDetailLookPhotosActivity.this, getLoadUrl(url));
							}
						}else if(item.getId() == 2){
							// The cover comes from the pager's current item, not from the position
							// this view was set up with.
							int index = getViewPager().getCurrentItem();
							final String pic = getPicProvider().get(index).getPic();
							HttpMapValueBuilder build = new HttpMapValueBuilder();
							HashMap<String, String> params = build.put("id",getGoodsId())
								 .put("cover_pic", pic).build();
							pushEvent("/report/goods/edit", params);
						}
					}
				};
			mFactory.showMenu(v.getContext(), mList,l);
				// Returning false leaves the long click unconsumed.
				return false;
			}
		});
		
	}

	
}
