/*
 * Keeps a service in the foreground, with a notification id and notification taken from the
 * application object, and routes start commands to plugins registered per intent action.
 * registerActionPlugin adds a plugin to both the plugin helper and the action map. onStartCommand
 * looks up the intent's action in that map. onDestroy tells each registered ServicePlugin that the
 * service is ending, then clears the helper.
 */
package com.garbenor.compat;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.garbenor.core.FileLogger;
import com.garbenor.core.PluginHelper;
import com.garbenor.core.XApplication;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

public class FocegroundService extends Service{

	private HashMap<String, ServicePlugin> mActionServicePlugin;
	
	private PluginHelper<ServiceBsaePlugin> mPluginHelper;

	@Override
	public void onCreate() {
		super.onCreate();
		int id = buildFocegroundId();
		try {
			// If startForeground throws, the message is logged with the class name and the service
			// stops itself rather than running without a foreground notification.
			startForeground(id, buildFocegroundNotification());
		} catch (Exception e) {
			FileLogger.getInstance("info").log(getClass().getSimpleName()
					+ " startForeground Exception:" + e.getMessage());
			Service service = FocegroundService.this;
			service.stopSelf();
		}
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated on every start command, not only in onCreate; a failure here is logged and the
        // service stops itself, as in onCreate.
        try {
            startForeground(buildFocegroundId(), buildFocegroundNotification());
        } catch (Exception e) {
            FileLogger.getInstance("info").log(getClass().getSimpleName()
                    + " startForeground Exception:" + e.getMessage());
            stopSelf();
        }

		// When a plugin claims the command, onStartCommand2 supplies the return value, so a
		// subclass can choose the restart mode; unclaimed commands get the Service default.
		if(handleAction(intent,flags,startId)){
			return onStartCommand2(intent, flags, startId);
		}
		return super.onStartCommand(intent, flags, startId);
    }
	
	/**
	 * True only when the intent is non-null, its action is non-empty, a plugin is mapped to that
	 * action, and that plugin's onStartCommand returns true; a null intent, for example, yields
	 * false without touching any plugin.
	 */
	public boolean handleAction(Intent intent, int flags, int startId){
		if(intent!=null){
			String action = intent.getAction();
			if(!TextUtils.isEmpty(action)){
				ServicePlugin sp = getActionPlugin(action);
				if(sp!=null){
					boolean handled = sp.onStartCommand(intent, flags, startId);
					if(handled){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public int onStartCommand2(Intent intent, int flags, int startId){
		return super.onStartCommand(intent, flags, startId);
	}
	
	public void onDestroy(){
		stopForeground(true);
		super.onDestroy();
		// The helper exists only after a registerPlugin call, so a service with no plugins skips
		// notification and clearing.
		if(mPluginHelper!=null){
			for(ServicePlugin sp:getPlugins(ServicePlugin.class)){
				sp.onServiceDestory();
			}
			mPluginHelper.clear();
		}
	}
	
	public int buildFocegroundId(){
		return XApplication.getApplication().buildFocegroundId();
	}
	
	public Notification buildFocegroundNotification(){
		return XApplication.getApplication().buildFocegroundNotification();
	}
	
	/**
	 * The helper is created lazily on first registration; a ServicePlugin is attached to this
	 * service right after being added.
	 */
	public void registerPlugin(ServiceBsaePlugin plugin) {
		if(mPluginHelper==null){
			mPluginHelper = new PluginHelper<ServiceBsaePlugin>();
		}
		mPluginHelper.addManager(plugin);
		if (plugin instanceof ServicePlugin) {
			((ServicePlugin) plugin).onAttachService(this);
        }
	}
	
	/**
	 * Before any plugin is registered this returns an empty set; otherwise it returns whatever the
	 * helper gives for cls.
	 */
	@SuppressWarnings("unchecked")
	public <T extends ServiceBsaePlugin>Collection<T> getPlugins(Class<T> cls){
		if(mPluginHelper==null){
			return Collections.<T>emptySet();
		}
		return mPluginHelper.getManagers(cls);
	}
	
	/**
	 * Returns the first element of getPlugins(cls), or null when that collection is empty.
	 */
	public <T extends ServiceBsaePlugin>T get(Class<T> cls){
		for(T object:getPlugins(cls)){
			return object;
		}
		return null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	

	/**
	 * Each action maps to at most one plugin; a second registration for the same action throws
	 * IllegalArgumentException before anything is registered or stored.
	 */
	public void registerActionPlugin(String action, ServicePlugin plugin) {
		if(getActionPlugin(action)!=null){
			throw new IllegalArgumentException("plugin has registed");
		}
		registerPlugin(plugin);
		
		if(mActionServicePlugin==null){
			mActionServicePlugin = new HashMap<String, ServicePlugin>();
		}
		mActionServicePlugin.put(action, plugin);
	}
	
	public ServicePlugin getActionPlugin(String action){
		ServicePlugin plugin = null;
		if(mActionServicePlugin!=null){
			plugin = mActionServicePlugin.get(action);
		}
		return plugin;
	}
}
