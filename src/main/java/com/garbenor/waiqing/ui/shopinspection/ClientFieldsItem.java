/*
 * Adds a client (company) picker field to a fill form: it shows the chosen client's name and
 * address, offers detail and map buttons, and passes patrol plan parameters to the picker. The
 * constructor installs a creator that builds the stored value from the cli_* properties, with a
 * SerializableLatLng as its object. onBuildFillItem makes one FillActivityPlugin that serves as
 * the updater, click listener and id plugin, and ClientViewProvider reads that plugin's state to
 * choose which icons to show. When the activity's mPatCliId is set, the client is fixed by the
 * plan: taps on the row and launches of the picker are blocked.
 */
package com.garbenor.waiqing.ui.shopinspection;

import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.SerializableLatLng;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.a.fieldsitem.ValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.company.CompanyFillHandler;
import com.garbenor.waiqing.ui.clientmanage.ClientManageDetailTabActivity;
import com.garbenor.waiqing.ui.clientmanage.Company;
import com.garbenor.waiqing.ui.clientmanage.CompanyActivity;
import com.garbenor.waiqing.ui.report.PatrolParams;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.Iterator;

public class ClientFieldsItem extends FieldsItem{

	private FillActivityPlugin mFillActivityPlugin;
	
	public ClientFieldsItem(String id) {
		super(id);
		
		setValuesDataContextCreator(new ClientValuesDataContextCreator());
	}
	
	@Override
	public void onBuildFillItem(FillActivity activity, InfoItemAdapter adapter) {
		// A new plugin replaces the field on each build, and ClientViewProvider reads this outer
		// field, so getView always checks the latest plugin.
		mFillActivityPlugin = new FillActivityPlugin();
		new FillActivity.FillItemBuilder(buildInfoItem(ItemUIType.Fill)
				.setCanFill()
				.infoItemUpdater(mFillActivityPlugin)
				.viewProvider(new ClientViewProvider(mFillActivityPlugin)))
				.launchClass(CompanyActivity.class)
				.idPlugin(mFillActivityPlugin)
				.defaultFindResult(getDataContext())
				.build(adapter, activity);
		activity.registerIdPlugin(getId(), new CompanyFillHandler());
	}
	
	/**
	 * Takes the first registered PatrolParamsProvider plugin, so null comes back when the activity
	 * has none.
	 */
	public static PatrolParams createPatrolParams(BaseActivity activity){
		PatrolParams patrolParams = null;
		Iterator iterator = activity.getPlugins(PatrolParamsProvider.class).iterator();
		if(iterator.hasNext()){
			PatrolParamsProvider provider = (PatrolParamsProvider) iterator.next();
			patrolParams = provider.createPatrolParams();
		}
		return patrolParams;
	}
	
	/**
	 * mActivity is typed as ShopInspectionFillActivity, which gives access to mPatCliId, mDayTime
	 * and the find results stored under this item's id.
	 */
	private class FillActivityPlugin extends ActivityPlugin<ShopInspectionFillActivity>
			implements View.OnClickListener,FillActivity.CheckShowCancelFillDialogPlugin,
				FillActivity.LaunchActivityInfoItemIntercepter,
				InfoItemAdapter.InfoItemUpdater,
				PatrolParamsProvider{
		
		public boolean hasPatCliId(){
			return !TextUtils.isEmpty(mActivity.mPatCliId);
		}
		
		@Override
		public boolean onCheckShowCancelFillDialog() {
			return false;
		}

		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.ivIcon){
				// The icon is visible only on a row that has a find result, so result is expected
				// to be non-null here.
				DataContext result = mActivity.getFindResult(ClientFieldsItem.this.getId());
				ClientManageDetailTabActivity.launch(mActivity, result.getId(), result.showString, false);
			}else if(v.getId() == R.id.ivLocation){
				DataContext dc = mActivity.getFindResult(ClientFieldsItem.this.getId());
				// The cast works because both the creator and onUpdateInfoItem store a
				// SerializableLatLng, and getView shows ivLocation only when ll is non-null with
				// usable coordinates.
				SerializableLatLng ll = (SerializableLatLng) dc.object;
				StoreLookLocationActivity.launch(mActivity, ll.lng, ll.lat, 
						WUtils.getString(R.string.shopinsepction_client_location));
			}else if(v.getId() == R.id.viewClient){
				if(TextUtils.isEmpty(mActivity.mPatCliId)){
					mActivity.requestLaunchInfoItem(ClientFieldsItem.this.getId(),null);
				}
			}
		}

		@Override
		public boolean onInterceptLaunchActivityInfoItem(Intent i, FillActivity.InfoItemLaunchInfo li, InfoItemAdapter.InfoItem ii) {
			boolean interecpt = false;
			// a client fixed by the plan can't be changed
			if(!TextUtils.isEmpty(mActivity.mPatCliId)){
				interecpt = true;
			}else{
				// Only an unfixed client reaches this line, so only then does the picker receive
				// the plan parameters under "patrol".
				i.putExtra("patrol", createPatrolParams());
			}
			return interecpt;
		}

		@Override
		public PatrolParams createPatrolParams() {
			DataContext dc = mActivity.getFindResult(ClientFieldsItem.this.getId());
			// Before any client is chosen, dc is null, so only the plan client id and day are
			// filled in and the selected id and name are null.
			return PatrolParams.createStorePlanParams(mActivity.mPatCliId, mActivity.mDayTime, 
					dc == null ? null : dc.getId(), dc == null ? null : dc.showString);
		}

		@Override
		public boolean onUpdateInfoItem(InfoItemAdapter.InfoItem ii, DataContext fr) {
			ii.info(fr.showString);
			// The instanceof test already rules out null. Swapping a picked Company for its
			// coordinates keeps the object type the same as the one the creator builds, which the
			// casts in getView and onClick depend on.
			if(fr.object != null && fr.object instanceof Company){
				Company c = (Company) fr.object;
				fr.object = new SerializableLatLng(c.lat, c.lng, c.location);
			}
			return true;
		}
		
	}
	
	private class ClientViewProvider implements InfoItemAdapter.FillItemViewProvider{
		
		View.OnClickListener mListener;
		
		public ClientViewProvider(View.OnClickListener listener){
			mListener = listener;
		}

		@Override
		public View getView(int position, InfoItemAdapter.InfoItem item, View convertView,
				ViewGroup parent, InfoItemAdapter adapter) {
			// Listeners are attached only when a view is inflated, and recycled views keep them.
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.shopinspection_fields_client);
				SimpleViewHolder svh = SimpleViewHolder.get(convertView);
				svh.findView(R.id.ivIcon).setOnClickListener(mListener);
				svh.findView(R.id.ivLocation).setOnClickListener(mListener);
				svh.findView(R.id.viewClient).setOnClickListener(mListener);
			}
			SimpleViewHolder svh = SimpleViewHolder.get(convertView);
			if(item.mFindResult == null){
				svh.setVisible(R.id.ivIcon, View.GONE);
				svh.setVisible(R.id.ivLocation, View.GONE);
				svh.setVisible(R.id.ivArrow, View.VISIBLE);
				
				svh.setText(R.id.tvName, R.string.store_choose_client);
			}else{
				DataContext dc = item.mFindResult;
				// A client fixed by the plan shows the detail icon instead of the arrow, because
				// it can't be picked again.
				if(mFillActivityPlugin.hasPatCliId()){
					svh.setVisible(R.id.ivIcon, View.VISIBLE);
					svh.setVisible(R.id.ivArrow, View.GONE);
				}else{
					svh.setVisible(R.id.ivIcon, View.GONE);
					svh.setVisible(R.id.ivArrow, View.VISIBLE);
				}
				svh.setText(R.id.tvName, dc.showString);
				SerializableLatLng ll = (SerializableLatLng) dc.object;
				TextView tvLocation = (TextView) svh.findView(R.id.tvLocation);
				String location = ll == null ? null : ll.getLocation();
				// When there is no coordinate object, or it has an empty address, the old text is
				// cleared and a hint is shown instead.
				if(TextUtils.isEmpty(location)){
					tvLocation.setText(null);
					tvLocation.setHint(R.string.shopinspection_client_no_location);
				}else{
					SpannableStringBuilder ssb = new SpannableStringBuilder();
					// The single "#" holds the place that the image span at range 0 to 1 draws
					// over, so the address icon comes before a space and the address.
					ssb.append("#");
					ssb.setSpan(new ImageSpan(parent.getContext(), R.drawable.tour_icon_address,ImageSpan.ALIGN_BASELINE),	0, 1, 
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					ssb.append(" ").append(location);
					tvLocation.setText(ssb);
					tvLocation.setHint(null);
				}
				
				// The map button appears only when the coordinates pass
				// WUtils.isLocationEffective, which protects the lat and lng passed on in onClick.
				if(ll != null && WUtils.isLocationEffective(ll.lat, ll.lng)){
					svh.setVisible(R.id.ivLocation, View.VISIBLE);
				}else{
					svh.setVisible(R.id.ivLocation, View.GONE);	
				}
			}
			return convertView;
		}
		
	}

	private static class ClientValuesDataContextCreator implements ValuesDataContextCreator{
		@Override
		public DataContext createDataContext(Propertys p) {
			// The id, name, lat, lng and address come from the cli_id, cli_name, cli_lat, cli_lng
			// and cli_location properties.
			DataContext dc = new DataContext(p.getStringValue("cli_id"));
			dc.showString = p.getStringValue("cli_name");
			dc.object = new SerializableLatLng(p.getDoubleValue("cli_lat")
					, p.getDoubleValue("cli_lng")
					,p.getStringValue("cli_location"));
			return dc;
		}
	}
	
	/**
	 * FillActivityPlugin implements this interface, so the static createPatrolParams can find it
	 * among the activity's plugins.
	 */
	public static interface PatrolParamsProvider extends ActivityBasePlugin{
		public PatrolParams createPatrolParams();
	}
	
}
