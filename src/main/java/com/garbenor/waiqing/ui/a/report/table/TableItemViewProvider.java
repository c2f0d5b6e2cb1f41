/*
 * Builds, for one table field, a vertical container holding in order the name text, the row-count
 * text, a horizontally scrolling RecyclerView of the table, a scrolling strip of page buttons and,
 * on an editable form, an add button. getView hands a BindHolderRunnable to the field's plugin as
 * its refresh callback and runs it once. Binding goes through onBindHolderReady, which fills
 * TableRowAdapter with the current page's rows and their offset. Page buttons call
 * onPaginationClick, which changes the page and binds again, finding the views by the container's
 * child order.
 */
package com.garbenor.waiqing.ui.a.report.table;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garbenor.common.LookPhotosActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.a.report.table.model.TableColumn;
import com.garbenor.waiqing.ui.a.report.table.model.TableRowData;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The row of a table field (TableFieldsItem; on a form its TableFillActivityPlugin is the row's
 * extra): its name (marked when required) and row count, the table of the current page (a head row
 * of the active columns' names, then a row per record, pictures as their count), the page buttons
 * when it pages, and on a form the "add a row" button. A record opens its row editor on a form, its
 * row detail otherwise; a picture cell opens its pictures. The views are bound by a
 * BindHolderRunnable, run again when the form's rows change.
 */
public class TableItemViewProvider implements InfoItemAdapter.FillItemViewProvider {

	/**
	 * Every cell has this fixed width, so a row with 5 active columns is 500dp wide and the
	 * horizontal scroll view lets it extend past the screen.
	 */
	private static final int CELL_WIDTH_DP = 100;

	@Override
	public View getView(int position, InfoItemAdapter.InfoItem infoItem, View convertView, ViewGroup parent,
			InfoItemAdapter adapter) {
		// A new view tree and adapter are built on each call; convertView is not used.
		final Context context = parent.getContext();
		final TableFieldsItem item = getTableFieldsItem(infoItem);
		LinearLayout container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setBackgroundColor(0xFFFFFFFF);
		int pad = WUtils.dipToPixel(14);
		container.setPadding(pad, WUtils.dipToPixel(10), pad, WUtils.dipToPixel(10));
		if(item == null){
			return container;
		}
		TextView first = newText(context, 16, 0xFF333333);
		TextView second = newText(context, 13, 0xFF999999);
		container.addView(first);
		container.addView(second);

		HorizontalScrollView scrollView = new HorizontalScrollView(context);
		RecyclerView recyclerView = new RecyclerView(context);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		// Nested scrolling is turned off so the inner RecyclerView does not take part in nested
		// scrolling with the list that hosts this row.
		recyclerView.setNestedScrollingEnabled(false);
		scrollView.addView(recyclerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// The child order first, second, scrollView is relied on by onPaginationClick, which reads
		// children 0 and 1 of the container as the two texts.
		container.addView(scrollView);

		HorizontalScrollView pageScroll = new HorizontalScrollView(context);
		LinearLayout pagination = new LinearLayout(context);
		pagination.setOrientation(LinearLayout.HORIZONTAL);
		pageScroll.addView(pagination);
		container.addView(pageScroll);

		final TableFillActivityPlugin plugin = item.getPlugin();
		// The add button appears only on a form (a plugin is present) whose field is editable.
		if(plugin != null && !item.isReadOnly()){
			TextView add = newText(context, 15, 0xFF2E7FE0);
			add.setGravity(Gravity.CENTER);
			add.setPadding(0, WUtils.dipToPixel(10), 0, WUtils.dipToPixel(4));
			add.setText("+ " + context.getString(R.string.add));
			add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					plugin.onAddRowClick();
				}
			});
			container.addView(add);
		}

		TableRowAdapter rowAdapter = new TableRowAdapter(context, item);
		recyclerView.setAdapter(rowAdapter);
		final BindHolderRunnable bind = new BindHolderRunnable(this, context, container, item, rowAdapter,
				recyclerView, first, second, scrollView, pagination);
		if(plugin != null){
			plugin.setUiRefreshCallback(bind);
		}
		bind.run();
		return container;
	}

	/**
	 * The extra is either the field itself or a form's plugin that holds it; any other extra gives
	 * null.
	 */
	private static TableFieldsItem getTableFieldsItem(InfoItemAdapter.InfoItem infoItem){
		if(infoItem.mExtra instanceof TableFieldsItem){
			return (TableFieldsItem) infoItem.mExtra;
		}
		if(infoItem.mExtra instanceof TableFillActivityPlugin){
			return ((TableFillActivityPlugin) infoItem.mExtra).getItem();
		}
		return null;
	}

	private static TextView newText(Context context, int sp, int color){
		TextView tv = new TextView(context);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		tv.setTextColor(color);
		return tv;
	}

	/**
	 * Binds the table's views to its current rows and page.
	 */
	void onBindHolderReady(Context context, LinearLayout container, TableFieldsItem item, TableRowAdapter adapter,
			RecyclerView recyclerView, TextView firstTextView, TextView secondTextView,
			HorizontalScrollView scrollView, LinearLayout paginationLayout){
		String name = item.getName();
		// The asterisk marks a required field, but never on a read-only one.
		firstTextView.setText(item.isCanEmpty() || item.isReadOnly() ? name : name + "*");
		secondTextView.setText(context.getString(R.string.table_row_warn_count, item.getRowCount()));
		// The offset is the index of the page's first record: page 2 with page size 10 gives 20; a
		// negative page size counts as 0, giving offset 0.
		adapter.replaceRows(item.getCurrentPageRows(), item.getCurrentPage() * Math.max(item.getPageSize(), 0));
		paginationLayout.removeAllViews();
		int total = item.getTotalPages();
		paginationLayout.setVisibility(item.isPagination() && total > 1 ? View.VISIBLE : View.GONE);
		if(item.isPagination() && total > 1){
			for(int page = 0; page < total; page++){
				// Pages are 0-based inside but labelled from 1; the current page is drawn in blue,
				// the others in grey.
				TextView bt = newText(context, 14, page == item.getCurrentPage() ? 0xFF2E7FE0 : 0xFF666666);
				bt.setText(String.valueOf(page + 1));
				int p = WUtils.dipToPixel(10);
				bt.setPadding(p, WUtils.dipToPixel(6), p, WUtils.dipToPixel(6));
				bt.setOnClickListener(new PaginationClickListener(this, item, page, adapter, context, scrollView, paginationLayout));
				paginationLayout.addView(bt);
			}
		}
	}

	/**
	 * A page button: the table shows that page from its start.
	 */
	void onPaginationClick(TableFieldsItem item, int page, TableRowAdapter adapter, Context context,
			HorizontalScrollView scrollView, LinearLayout paginationLayout, View v){
		item.setCurrentPage(page);
		scrollView.scrollTo(0, 0);
		// The container is found from the scroll view's parent and the texts by child index, so
		// the layout order built in getView must not change.
		View container = (View) scrollView.getParent();
		if(container instanceof LinearLayout){
			LinearLayout ll = (LinearLayout) container;
			onBindHolderReady(context, ll, item, adapter, (RecyclerView) scrollView.getChildAt(0),
					(TextView) ll.getChildAt(0), (TextView) ll.getChildAt(1), scrollView, paginationLayout);
		}
	}

	/**
	 * The head row and the current page's rows of a table; row i of the page is record
	 * offset + i of the table.
	 */
	public static class TableRowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private final Context					mContext;
		private final TableFieldsItem			mItem;
		private final List<TableRowData>		mRows = new ArrayList<TableRowData>();
		private int								mOffset;

		public TableRowAdapter(Context context, TableFieldsItem item){
			mContext = context;
			mItem = item;
		}

		void replaceRows(List<TableRowData> rows, int offset){
			mRows.clear();
			mRows.addAll(rows);
			mOffset = offset;
			notifyDataSetChanged();
		}

		private List<TableColumn> activeColumns(){
			List<TableColumn> cols = new ArrayList<TableColumn>();
			for(TableColumn c : mItem.getColumns()){
				// Null columns and columns whose is_deleted is not 0 are skipped, for the head row
				// and the data rows alike.
				if(c != null && c.is_deleted == 0){
					cols.add(c);
				}
			}
			return cols;
		}

		@Override
		public int getItemCount() {
			// One extra position for the head row at position 0, so an empty page still shows the
			// head.
			return mRows.size() + 1;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LinearLayout row = new LinearLayout(mContext);
			row.setOrientation(LinearLayout.HORIZONTAL);
			return new RecyclerView.ViewHolder(row) {};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
			LinearLayout row = (LinearLayout) holder.itemView;
			// Holders are reused, so old cells are removed before the row is built again.
			row.removeAllViews();
			row.setBackgroundColor(position == 0 ? 0xFFF2F4F7 : 0xFFFFFFFF);
			int width = WUtils.dipToPixel(CELL_WIDTH_DP);
			int pad = WUtils.dipToPixel(8);
			TableRowData data = position == 0 ? null : mRows.get(position - 1);
			// Record index in the whole table: with offset 20, position 3 is record 22; the head
			// row gets offset - 1, which goes unused since it gets no click.
			final int index = mOffset + position - 1;
			for(TableColumn c : activeColumns()){
				TextView cell = newText(mContext, 13, position == 0 ? 0xFF666666 : 0xFF333333);
				cell.setPadding(pad, pad, pad, pad);
				cell.setSingleLine();
				if(data == null){
					// Head cells show the column's alias, or its col_name when the alias is null
					// or empty.
					cell.setText(c.alias == null || c.alias.length() == 0 ? c.col_name : c.alias);
				}else{
					Object value = data.get(c.col_name);
					// A picture column holding a list shows only how many pictures it has, and is
					// clickable only when there is at least one, opening at the first.
					if("pic".equals(c.type) && value instanceof List){
						ArrayList<?> pics = new ArrayList<Object>((List<?>) value);
						cell.setText(pics.isEmpty() ? "" : mContext.getString(R.string.table_pic_count, pics.size()));
						if(!pics.isEmpty()){
							cell.setOnClickListener(new PicCellClickListener(this, c, index, pics, String.valueOf(pics.get(0))));
						}
					}else if(value instanceof List){
						// Other list values are joined with commas, so a list of a and b shows as
						// a,b.
						StringBuilder sb = new StringBuilder();
						for(Object o : (List<?>) value){
							if(sb.length() > 0){
								sb.append(",");
							}
							sb.append(o);
						}
						cell.setText(sb);
					}else{
						cell.setText(value == null ? "" : String.valueOf(value));
					}
				}
				row.addView(cell, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			if(data != null){
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onRowClick(index);
					}
				});
			}else{
				// The listener is cleared so a holder that showed a record and is reused for the
				// head row no longer opens it.
				row.setOnClickListener(null);
			}
		}

		void onRowClick(int index){
			TableFillActivityPlugin plugin = mItem.getPlugin();
			// On an editable form the plugin handles the row; otherwise, when the context is an
			// Activity, the detail screen opens with a copy of all columns, deleted ones included.
			if(plugin != null && !mItem.isReadOnly()){
				plugin.onRowClick(index);
			}else if(mContext instanceof Activity){
				TableRowDetailActivity.launch((Activity) mContext, new ArrayList<TableColumn>(mItem.getColumns()),
						mItem.getRow(index), index);
			}
		}

		/**
		 * A picture cell: its pictures, from the one it shows.
		 */
		void onPicCellClick(TableColumn column, int index, ArrayList list, String value, View v){
			if(mContext instanceof Activity){
				ArrayList<String> pics = new ArrayList<String>();
				for(Object o : list){
					pics.add(String.valueOf(o));
				}
				LookPhotosActivity.launch((Activity) mContext, value, pics);
			}
		}
	}
}
