/*
 * Opens a clicked file with a viewer picked by its type. Photos go to an in-app photo browser
 * along with a list of paths to page through, while video and audio go to a system view intent
 * with a wildcard MIME type. Any other file gets a plain view intent. A plain view click reads the
 * FileInfo from the view's tag and passes no siblings. A grid click unwraps the adapter chain and
 * passes every item of the innermost adapter, so the browser can page through them.
 */
package com.garbenor.file;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;

import com.garbenor.adapter.AdapterWrapper;
import com.garbenor.adapter.GridAdapterWrapper;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.LookPhotosActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileViewClickListener implements View.OnClickListener,GridAdapterWrapper.OnGridItemClickListener {

	@Override
	public void onClick(View v) {
		FileInfo vi = (FileInfo)v.getTag();
		launchFileInfo(v.getContext(), vi,Collections.<FileInfo>emptyList());
	}
	
	public void launchFileInfo(Context context , FileInfo fi
			, List<FileInfo> listVi){
		if(fi.isType(FileType.Type_Photo)){
			String path = fi.getPath();
			ArrayList<String> listPath = new ArrayList<String>();
			// With no sibling list, the browser gets a one-element list holding only the clicked
			// path.
			if(listVi == null || listVi.isEmpty()){
				listPath.add(path);
			}else{
				for(FileInfo vis : listVi){
					listPath.add(vis.getPath());
				}
			}
			// The context is cast to Activity, so photo launches need an Activity context or this
			// throws ClassCastException.
			LookPhotosActivity.launch((Activity)context, path, listPath);
		}else if(fi.isType(FileType.Type_Video)){
			launchView(context, fi.getPath(), "video/*");
		}else if(fi.isType(FileType.Type_Audio)){
			launchView(context, fi.getPath(), "audio/*");
		}else{
			// Failures such as no installed app handling the intent are caught and printed, so a
			// click never crashes here.
			try{
				Intent it = new Intent(Intent.ACTION_VIEW);
				String p = fi.getPath();
				Uri uri = Uri.parse(p);
				it.setData(uri.getScheme() == null ? Uri.parse("file://"+p) : uri);
				context.startActivity(it);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	public static void launchView(Context context , String path , String type){
		try{
			Intent it = new Intent(Intent.ACTION_VIEW);
			// Unlike the fallback branch, the path is parsed as given, with no file scheme added.
			it.setDataAndType(Uri.parse(path), type);
			context.startActivity(it);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onGridItemClicked(GridAdapterWrapper aw, View v, int position) {
		Object o = aw.getItem(position);
		if(o instanceof FileInfo){
			ListAdapter wrapped = aw.getWrappedAdapter();
			// Wrappers may be nested, so this peels each layer until it reaches a non-wrapper
			// adapter, which is assumed to be a SetBaseAdapter.
			while(wrapped instanceof AdapterWrapper){
				wrapped = ((AdapterWrapper)wrapped).getWrappedAdapter();
			}
			SetBaseAdapter adapter = (SetBaseAdapter)wrapped;
			List<FileInfo> list = new ArrayList<FileInfo>(adapter.getAllItem());
			launchFileInfo(v.getContext(), (FileInfo)o, list);
		}
	}
}
