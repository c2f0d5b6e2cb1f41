package com.garbenor.waiqing.function.template;

import android.os.Bundle;

import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Listener;
import com.garbenor.waiqing.model.IdAndName;

import java.util.List;

/**
 * A screen's templates (BaseActivity.getInterface): which templates its function has, and the
 * template its requests are limited to ("templateId", see WUtils.getTemplateId).
 */
public interface TemplateActivityInterface extends ActivityBasePlugin{

	/**
	 * Hands the function's templates to the listener; a function without templates gets no call.
	 */
	public void checkHasTemplate(BaseActivity activity, String funId, Listener<List<IdAndName>> listener);

	/**
	 * Limits the screen to the template (empty: all templates) and tells its TemplateContextChangePlugins.
	 */
	public void setTemplateContext(BaseActivity activity, String templateId);

	/**
	 * Puts the template in the extras of a screen about to be launched.
	 */
	public void setTemplateContext(Bundle extras, String templateId);
}
