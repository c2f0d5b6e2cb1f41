/*
 * Shows one client's photos in a viewer built on LookPhotosActivity2. The photos and the client id
 * come from extras packed by buildLaunchBundle, and a ClientPhotoActivityPlugin handles adding and
 * deleting. Delete and add buttons appear only when the auth extra allows editing, and adding
 * stops at 10 photos. When the plugin reports a changed list, the provider is replaced and the
 * pager reloaded, and a long press on a photo offers to save it locally after a storage permission
 * check.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.garbenor.common.menu.Menu;
import com.garbenor.common.menu.MenuFactory;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.permission.PermissionManager;
import com.garbenor.waiqing.activity.LookPhotosActivity2;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.List;

public class ClientManageLookPhotosActivity extends LookPhotosActivity2 
	implements ClientPhotoActivityPlugin.OnItemPicsChangeListener{
	
	private ClientPhotoActivityPlugin mPhotoPlugin;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setIsAutoHideTitle(false);
		
		String clientId = getIntent().getStringExtra("id");
		// The field is assigned inline so the button listeners can reach the plugin.
		registerPlugin(mPhotoPlugin = new ClientPhotoActivityPlugin(clientId)
									.setOnItemPicsChangeListener(this));
		
		Auth auth = (Auth) getIntent().getSerializableExtra("auth");
		// 有编辑权限时才显示删除和添加照片的按钮
		if(auth != null && auth.edit){
			addImageButtonInTitleRight(R.drawable.nav2_btn_del)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Deletes the photo on the current pager page. The provider holds
								// the PicInfo items from the picinfos extra, so the cast matches
								// them.
								ClientManage.PicInfo picInfo = (ClientManage.PicInfo) getPicProvider().get(getViewPager().getCurrentItem());
								mPhotoPlugin.requestDeletePhoto(picInfo);
							}
						});
			
			ImageView imageView = new ImageView(this);
			imageView.setImageResource(R.drawable.nav2_btn_photo);
			WUtils.addSecondTitleRightView(mRelativeLayoutTitle, imageView);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With 10 or more photos, a toast showing the limit replaces the add request.
					if(getPicProvider().size() >= 10){
						mToastManager.show(getString(R.string.toast_choose_pic_max_count,10));
					}else{
						mPhotoPlugin.requestAddPhoto();
					}
				}
			});
		}
	}
	
	/**
	 * These keys must match those read in onCreate and onCreatePicProvider: id, auth and picinfos.
	 * pic is stored as well.
	 */
	public static Bundle buildLaunchBundle(String id,Auth auth,String pic,
			ArrayList<ClientManage.PicInfo> picinfos){
		Bundle bundle = new Bundle();
		bundle.putString("pic", pic);
		bundle.putSerializable("picinfos", picinfos);
		bundle.putString("id", id);
		bundle.putSerializable("auth", auth);
		return bundle;
	}

	@Override
	protected LookPhotosActivity2.PicProvider onCreatePicProvider() {
		ArrayList<ClientManage.PicInfo> picinfos = (ArrayList<ClientManage.PicInfo>) getIntent().getSerializableExtra("picinfos");
		return new LookPhotosActivity2.SimpleProtocolProvider<ClientManage.PicInfo>(picinfos);
	}

	@Override
	public void onInitImageView(ImageView imageView, int position, final String url) {
		super.onInitImageView(imageView, position, url);
		imageView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				
				Context context = getDialogContext();
				List<Menu> listMenu = new ArrayList<Menu>();
				listMenu.add(new Menu(1, R.string.goods_picture_save_to_local));
				
				MenuFactory.getInstance().showMenu(context, listMenu, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 保存到本地
						if(which == 0){
							// Saves at once when the check returns true; otherwise the listener
							// saves once the permission is granted.
							if(PermissionManager.getInstance().checkAndRequestStorageStatus(ClientManageLookPhotosActivity.this, new PermissionManager.SimpleRequestPermissionsListener(){
								@Override
								protected void onRequestPermissionsResultOk(
										BaseActivity activity, String permission) {
									WUtils.savePictureToLocal(ClientManageLookPhotosActivity.this,getLoadUrl(url));
								}
							})){
								WUtils.savePictureToLocal(ClientManageLookPhotosActivity.this,getLoadUrl(url));
							}
						}
					}
				});
				// Returns false, so the long click is not consumed.
				return false;
			}
		});
	}

	@Override
	public void onItemPicsChanged(List<ClientManage.PicInfo> picInfos) {
		// The whole list is swapped for the plugin's new list before the pager reloads.
		getPicProvider().replaceAll(picInfos);
		reload();
	}
}
