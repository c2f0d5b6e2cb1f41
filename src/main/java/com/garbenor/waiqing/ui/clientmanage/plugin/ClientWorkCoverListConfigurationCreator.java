package com.garbenor.waiqing.ui.clientmanage.plugin;

import android.app.Activity;
import android.text.TextUtils;

import com.garbenor.waiqing.model.IdAndName;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.ui.clientmanage.ClientManageUtils;
import com.garbenor.waiqing.ui.clientmanage.analysis.ClientAnalyzeeListActivity;
import com.garbenor.waiqing.ui.clientmanage.analysis.NoSaleListBuilder;

import java.util.HashMap;

/**
 * The clients a piece of client work (a visit, an inspection) covered, opened from a web chart's
 * link (xbwq://navigate.native.cli_..._cover?...). A subclass names the request and the title;
 * the link's time and client attribute are sent with it.
 */
public abstract class ClientWorkCoverListConfigurationCreator {

	/**
	 * The request listing the covered clients.
	 */
	protected abstract String getUrl();

	/**
	 * The list's name, after the time and the client attribute in the title.
	 */
	protected abstract String getTitle(Activity activity);

	public static boolean handleWebUrlOverride(Activity activity, String funId, String url,
			Class<? extends ClientWorkCoverListConfigurationCreator> creatorClass) {
		ClientWorkCoverListConfigurationCreator creator;
		try {
			creator = creatorClass.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		HashMap<String, String> params = ClientManageUtils.getMapFromUrlParams(url);
		NoSaleListBuilder builder = new NoSaleListBuilder();
		builder.setUrl(creator.getUrl())
		.setTimeStart(params.get("time_start")).setTimeEnd(params.get("time_end")).setTimeStr(params.get("time_str"))
		.setUserIdAndName(params.get("uid"), params.get("uname"));
		IdAndName cliType = ClientManageUtils.getCliTypeFromMap(params);
		String cliTypeName = null;
		if(cliType != null){
			builder.setClientTypeIdAndName(cliType.mPropertys.getStringValue("cli_type_url_param"),
					cliType.mPropertys.getStringValue("cli_type_str"), cliType.getId(), cliType.getName());
			cliTypeName = cliType.getName();
		}
		String timeStr = params.get("time_str");
		if(!TextUtils.isEmpty(params.get("time_start")) && !TextUtils.isEmpty(params.get("time_end"))){
			builder.setHeaderLeft((TextUtils.isEmpty(timeStr) ? "" : timeStr + ": ")
					+ ClientManageUtils.getCommonAnalysisDate(Long.valueOf(params.get("time_start")), Long.valueOf(params.get("time_end"))));
		}
		StringBuilder title = new StringBuilder();
		for(String part : new String[]{timeStr, cliTypeName, creator.getTitle(activity)}){
			if(!TextUtils.isEmpty(part)){
				if(title.length() > 0){
					title.append(" ");
				}
				title.append(part);
			}
		}
		builder.setTitle(title.toString());
		FunUtils.launchActivity(activity, funId, ClientAnalyzeeListActivity.class, ClientAnalyzeeListActivity.buildLaunchBundle(builder));
		return true;
	}
}
