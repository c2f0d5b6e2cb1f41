package com.garbenor.im.vcard;

import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.im.IMKernel;
import com.garbenor.im.ui.LocalAvatar;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The users' cards (what HTTP_GetUserDetail answers for a user id), kept once loaded: their names for
 * the views that show them, and the avatar pictures of the views bound to a user (a system
 * conversation's own picture, else the default one).
 */
public class VCardProvider implements EventManager.OnEventListener{

	private static VCardProvider instance;

	public static synchronized VCardProvider getInstance(){
		if(instance == null){
			instance = new VCardProvider();
		}
		return instance;
	}

	private final HashMap<String, Object> mMapIdToVCard = new HashMap<String, Object>();
	private final WeakHashMap<TextView, String> mMapViewToNameId = new WeakHashMap<TextView, String>();
	private final WeakHashMap<ImageView, String> mMapViewToAvatarId = new WeakHashMap<ImageView, String>();

	private VCardProvider(){
		AndroidEventManager.getInstance().addEventListener(WQEventCode.HTTP_GetUserDetail, this);
	}

	public synchronized Object getCache(String id){
		return id == null ? null : mMapIdToVCard.get(id);
	}

	/**
	 * The user's name from his card; the logged-in user's own name from the login until his card
	 * is loaded; else null.
	 */
	public String getCacheName(String id){
		Object vcard = getCache(id);
		if(vcard instanceof NameProtocol){
			return ((NameProtocol)vcard).getName();
		}
		return IMKernel.isLocalUser(id) ? WUtils.getSelfName() : null;
	}

	/**
	 * The user's card; when it isn't loaded yet and fromNet, it is asked of the server on this thread.
	 */
	public Object loadVCard(String id, boolean fromNet){
		Object vcard = getCache(id);
		if(vcard == null && fromNet && !TextUtils.isEmpty(id)){
			Event event = AndroidEventManager.getInstance().runEvent(WQEventCode.HTTP_GetUserDetail, id);
			if(event.isSuccess()){
				vcard = putCache(id, event.getReturnParamAtIndex(0));
			}
		}
		return vcard;
	}

	private synchronized Object putCache(String id, Object vcard){
		if(vcard != null){
			mMapIdToVCard.put(id, vcard);
		}
		return vcard;
	}

	/**
	 * Shows the user's name in the view, now if his card is loaded, else once it is.
	 */
	public void setName(TextView tv, String id){
		synchronized (this) {
			mMapViewToNameId.put(tv, id);
		}
		String name = getCacheName(id);
		if(name != null){
			tv.setText(name);
		}
		if(getCache(id) == null && !TextUtils.isEmpty(id)){
			AndroidEventManager.getInstance().pushEvent(WQEventCode.HTTP_GetUserDetail, id);
		}
	}

	/**
	 * Shows the user's avatar in the view; a null id unbinds the view (its caller shows its own).
	 */
	public void setAvatar(ImageView iv, String id){
		synchronized (this) {
			if(id == null){
				mMapViewToAvatarId.remove(iv);
				return;
			}
			mMapViewToAvatarId.put(iv, id);
		}
		int resId = LocalAvatar.getAvatarResId(id);
		iv.setImageResource(resId == 0 ? R.drawable.avatar_user : resId);
	}

	@Override
	public void onEventRunEnd(Event event) {
		if(!event.isSuccess()){
			return;
		}
		String id = String.valueOf(event.getParamAtIndex(0));
		putCache(id, event.getReturnParamAtIndex(0));
		String name = getCacheName(id);
		if(name == null){
			return;
		}
		synchronized (this) {
			for(Map.Entry<TextView, String> e : mMapViewToNameId.entrySet()){
				if(id.equals(e.getValue())){
					e.getKey().setText(name);
				}
			}
		}
	}

	/**
	 * A card (or a group of them) that has a name to show.
	 */
	public static interface NameProtocol{
		public String getName();
	}
}
