/*
 * Shows the scanned lines in a ScanSelectAdapter list, with every line selected at the start. Row
 * taps toggle a line, OK returns buildValues of the selected lines in list order, and Rescan
 * passes to the ScanImportActivityPlugin registered in onCreate. buildValues sorts the lines one
 * by one, in order, and put keeps only the first value for each field id, so earlier lines win.
 */
package com.garbenor.waiqing.ui.clientmanage.scan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.ui.clientmanage.ScanImportActivityPlugin;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * The lines recognized on a business card ("clientmanage_scan_data"), all checked: the user keeps
 * the ones to use (or scans again), and OK hands them back as the client form's values
 * ("default_values": field id to its values), each line going to the field it looks like.
 */
public class ScanSelectInfoActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{
	
	private ScanSelectAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView lv = (ListView) findViewById(R.id.lv);
		lv.setAdapter(mAdapter = new ScanSelectAdapter());
		lv.setOnItemClickListener(this);
		// A missing extra leaves the list empty, and OK then returns an empty map.
		ArrayList<String> lines = getIntent().getStringArrayListExtra("clientmanage_scan_data");
		if(lines != null){
			mAdapter.replaceAll(lines);
			mAdapter.addAllSelectItem(lines);
		}
		findViewById(R.id.btnOK).setOnClickListener(this);
		findViewById(R.id.btnRescan).setOnClickListener(this);
		// A new scan here replaces the lines (ScanImportActivityPlugin).
		registerPlugin(new ScanImportActivityPlugin(null));
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mAddBackButton = true;
		ba.mTitleTextStringId = R.string.clientmanage_scan_vcard;
		ba.mActivityLayoutId = R.layout.clientmanage_activity_scan_select;
	}
	
	public ScanSelectAdapter getScanSelectAdapter(){
		return mAdapter;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mAdapter.toggleSelectItem((String) mAdapter.getItem(position));
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnOK){
			// Walks the lines in adapter order; that order decides which line wins a field.
			List<String> chosen = new ArrayList<String>();
			for(int i = 0; i < mAdapter.getCount(); i++){
				String line = (String) mAdapter.getItem(i);
				if(mAdapter.isSelected(line)){
					chosen.add(line);
				}
			}
			Intent data = new Intent();
			data.putExtra("default_values", buildValues(chosen));
			setResult(Activity.RESULT_OK, data);
			finish();
		}else if(v.getId() == R.id.btnRescan){
			// Relies on the plugin registered in onCreate being found.
			ScanImportActivityPlugin plugin = getPlugins(ScanImportActivityPlugin.class).iterator().next();
			plugin.requestScan();
		}
	}
	
	/**
	 * Each line goes to the first free field it looks like: an email, a mobile number, a website, a
	 * fax or phone number, a company name, a job title; the first other short line is the
	 * contact's name.
	 */
	static HashMap<String, Propertys> buildValues(List<String> lines){
		HashMap<String, Propertys> values = new HashMap<String, Propertys>();
		for(String line : lines){
			String text = line.trim();
			// Keeps only 0-9, e.g. "Tel: 010-1234 5678" gives "01012345678" (11 digits); it starts
			// with 0, so it is no mobile, and it becomes a telephone.
			String digits = text.replaceAll("[^0-9]", "");
			// Drops a label of up to six characters before an ASCII or full-width colon, e.g.
			// "Tel: 010-1234 5678" becomes "010-1234 5678"; a line without such a label is kept
			// whole.
			String value = text.replaceFirst("^[^:：]{0,6}[:：]", "").trim();
			if(text.contains("@")){
				put(values, "contact_json-email", "email", value);
			}else if(digits.length() >= 11 && digits.replaceFirst("^86", "").matches("1[3-9][0-9]{9}")){
				put(values, "contact_json-cellphone", "cellphone", digits.replaceFirst("^86", ""));
			}else if(text.toLowerCase().contains("www") || text.toLowerCase().contains("http")){
				put(values, "web", "web", value);
			}else if(digits.length() >= 7 && (text.contains("传真") || text.toLowerCase().contains("fax"))){
				put(values, "fax", "fax", value);
			}else if(digits.length() >= 7 && digits.length() * 2 >= text.length()){
				put(values, "telephone", "telephone", value);
			}else if(text.contains("公司") || text.contains("集团") || text.contains("厂") || text.contains("商行")){
				put(values, "name", "company", text);
			}else if(text.matches(".*(经理|总监|主管|主任|总裁|董事|总经理|工程师|销售|代表|顾问|助理).*")){
				put(values, "contact_json-position", "position", text);
			}else if(text.length() <= 4 && !values.containsKey("contact_json-name")){
				put(values, "contact_json-name", "name", text);
			}
		}
		return values;
	}
	
	private static void put(HashMap<String, Propertys> values,String id,String key,String value){
		// An empty value does not claim the field, so a later line of the same kind can still fill
		// it.
		if(!values.containsKey(id) && !TextUtils.isEmpty(value)){
			Propertys p = new Propertys();
			// Each field gets its own Propertys with one key, e.g. "contact_json-email" maps to
			// {email: value}.
			p.put(key, value);
			values.put(id, p);
		}
	}
	
	/**
	 * The recognized lines, each with its check.
	 */
	public static class ScanSelectAdapter extends SetBaseAdapter<String>{
		
		@Override
		public void addAllSelectItem(Collection<? extends String> items){
			setMultiSelectMode();
			super.addAllSelectItem(items);
		}
		
		@Override
		public boolean toggleSelectItem(String item) {
			// Turns multi-select on before each toggle, even when addAllSelectItem never ran
			// because the extra was missing.
			getSelectable().setMultiSelect(true);
			return super.toggleSelectItem(item);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.clientmanage_adapter_scan);
			}
			// The check follows the selection of this line's text, so identical lines share one
			// check.
			String line = (String) getItem(position);
			((TextView) convertView.findViewById(R.id.tvName)).setText(line);
			((ImageView) convertView.findViewById(R.id.ivCheck)).setSelected(isSelected(line));
			return convertView;
		}
	}
}
