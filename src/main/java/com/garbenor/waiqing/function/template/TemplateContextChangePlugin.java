package com.garbenor.waiqing.function.template;

import com.garbenor.core.ActivityBasePlugin;

/**
 * Told when the screen's template changes (TemplateActivityInterface.setTemplateContext).
 */
public interface TemplateContextChangePlugin extends ActivityBasePlugin{

	public void onTemplateContextChanged(String templateContext);
}
