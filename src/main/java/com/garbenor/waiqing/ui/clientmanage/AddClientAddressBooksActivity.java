package com.garbenor.waiqing.ui.clientmanage;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.build.FieldsBuildHandler.FieldsBuilder;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Adds a contact to a client, or edits one (a ContactsDetail in the "data" extra). Started from a
 * client ("cli_id" extra) the contact belongs to that client; from the address book the client is
 * chosen on the form.
 */
public class AddClientAddressBooksActivity extends FillActivity {
	
	/**
	 * The contact's rows: a name is needed, the rest may stay empty.
	 */
	public static void buildFillItem(FieldsBuilder builder){
		builder.addWaitBuildFieldsItem(new SimpleFieldsItem("name", R.string.clientmanage_contact_name)
				.setUseEdit(true).setSimpleValuesDataContextCreator());
		builder.addWaitBuildFieldsItem(new SimpleFieldsItem("position", R.string.clientmanage_contact_position)
				.setUseEdit(true).setSimpleValuesDataContextCreator().setCanEmpty(true));
		builder.addWaitBuildFieldsItem(new SimpleFieldsItem("cellphone", R.string.clientmanage_contact_cellphone)
				.setUseEdit(true).setSimpleValuesDataContextCreator().setCanEmpty(true)
				.setInfoItemBuilder(new FieldsItem.InfoItemBuilder().editInputType(InputType.TYPE_CLASS_PHONE)));
		builder.addWaitBuildFieldsItem(new SimpleFieldsItem("telephone", R.string.clientmanage_contact_telephone)
				.setUseEdit(true).setSimpleValuesDataContextCreator().setCanEmpty(true)
				.setInfoItemBuilder(new FieldsItem.InfoItemBuilder().editInputType(InputType.TYPE_CLASS_PHONE)));
		builder.addWaitBuildFieldsItem(new SimpleFieldsItem("email", R.string.clientmanage_contact_email)
				.setUseEdit(true).setSimpleValuesDataContextCreator().setCanEmpty(true));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ClientManageUrlProvider up = ClientManageUtils.getUrlProvider(ClientManageUtils.getAssociatedClientFunId(WUtils.getFunId(this)));
		setFillEventCode(up.AddClientAddressBooks, up.ModifyClientAddressBooks, "id");
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = isModify() ? R.string.clientmanage_contact_edit : R.string.clientmanage_contact_add;
	}
	
	@Override
	protected void onAddFieldsItem() {
		super.onAddFieldsItem();
		if(getClientId() == null){
			new ClientFieldsItem("company").addToBuild(this);
		}
		buildFillItem(getFieldsBuilder());
	}
	
	@Override
	protected void onBuildHttpValues(HashMap<String, String> values) {
		super.onBuildHttpValues(values);
		String cliId = getClientId();
		if(cliId != null){
			values.put("cli_id", cliId);
		}
	}
	
	/**
	 * The client the contact belongs to when it is not chosen on the form: the edited contact's,
	 * else the "cli_id" extra.
	 */
	private String getClientId(){
		Serializable data = getModifyDataOrDraft();
		if(data instanceof ClientManageContactsDetailActivity.ContactsDetail){
			return ((ClientManageContactsDetailActivity.ContactsDetail)data).cli_id;
		}
		String cliId = getIntent().getStringExtra("cli_id");
		return TextUtils.isEmpty(cliId) ? null : cliId;
	}
}
