/*
 * checkHasTemplate looks up the function's configuration and asks the server for a list only when
 * that configuration names a template type. The two setTemplateContext forms write the same
 * "templateId" extra. One writes it on a running screen's intent and then tells that screen's
 * plugins. The other writes it into a bundle for a screen not yet launched.
 */
package com.garbenor.waiqing.function.template;

import android.os.Bundle;
import android.text.TextUtils;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.Listener;
import com.garbenor.core.http.HttpMapValueBuilder;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.model.IdAndName;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's TemplateActivityInterface (registered with WQUIProvider): the function's templates are
 * those of its template type ("/templet/base/list"), the chosen one is the screen's "templateId".
 */
public class TemplateActivityPlugin extends ActivityPlugin<BaseActivity> implements TemplateActivityInterface{

	@Override
	public void checkHasTemplate(BaseActivity activity, String funId, final Listener<List<IdAndName>> listener) {
		FunctionConfiguration conf = FunctionManager.getFunctionConfiguration(funId);
		// An id with no template type returns without calling the listener. The caller gets no
		// answer at all in that case, rather than an empty list.
		if(conf == null || TextUtils.isEmpty(conf.getTemplateId())){
			return;
		}
		activity.pushEvent(URLUtils.GetTempletList, new HttpMapValueBuilder()
				.put("type_id", conf.getTemplateId()).build())
		.addEventListener(new EventManager.OnEventListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onEventRunEnd(Event event) {
				// A failed request calls nothing. A successful one with no list in its return
				// params hands the listener an empty list, so the listener never gets null.
				if(event.isSuccess()){
					List<IdAndName> list = event.findReturnParam(List.class);
					listener.onListenCallback(list == null ? new ArrayList<IdAndName>() : list);
				}
			}
		});
	}

	@Override
	public void setTemplateContext(BaseActivity activity, String templateId) {
		// The intent is written before the plugins are told, so a plugin that reads the screen's
		// extras in its callback already sees the new id.
		activity.getIntent().putExtra("templateId", templateId);
		for(TemplateContextChangePlugin plugin : activity.getPlugins(TemplateContextChangePlugin.class)){
			plugin.onTemplateContextChanged(templateId);
		}
	}

	@Override
	public void setTemplateContext(Bundle extras, String templateId) {
		extras.putString("templateId", templateId);
	}
}
