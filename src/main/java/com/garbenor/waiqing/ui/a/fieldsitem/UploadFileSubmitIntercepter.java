package com.garbenor.waiqing.ui.a.fieldsitem;

import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.waiqing.UploadFileHandler;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.ui.XUploadFileActivityPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Holds a form's submit back while its fields' local files (the UploadFilePlugins) are not
 * uploaded yet: uploads them, then goes on with the submit. The fields then send the URLs the
 * upload gave (getUploadHelper().getUrl).
 */
public class UploadFileSubmitIntercepter extends ActivityPlugin<FillActivity> implements 
		FillActivity.SubmitIntercepter,UploadFileHandler.OnUploadListener{
	
	/**
	 * The one intercepter of the form, registered on first use (kept under its class name).
	 */
	public static UploadFileSubmitIntercepter register(FillActivity activity){
		Object o = activity.getTag(UploadFileSubmitIntercepter.class.getName());
		if(o instanceof UploadFileSubmitIntercepter){
			return (UploadFileSubmitIntercepter)o;
		}
		UploadFileSubmitIntercepter intercepter = new UploadFileSubmitIntercepter();
		activity.setTag(UploadFileSubmitIntercepter.class.getName(), intercepter);
		activity.registerPlugin(intercepter);
		return intercepter;
	}
	
	private XUploadFileActivityPlugin mUploadPlugin = new XUploadFileActivityPlugin(this);
	
	private UploadFileSubmitIntercepter(){
	}
	
	@Override
	protected void onAttachActivity(FillActivity activity) {
		super.onAttachActivity(activity);
		activity.registerPlugin(mUploadPlugin);
	}
	
	/**
	 * The uploader of the form (its URLs for the uploaded local files).
	 */
	public XUploadFileActivityPlugin getUploadHelper(){
		return mUploadPlugin;
	}

	@Override
	public boolean onInterceptSubmit() {
		List<UploadFileHandler.FileInfo> files = new ArrayList<UploadFileHandler.FileInfo>();
		for(UploadFilePlugin p : mActivity.getPlugins(UploadFilePlugin.class)){
			Collection<String> paths = p.getUploadFiles();
			if(paths != null){
				for(String path : paths){
					if(!path.startsWith("http")){
						files.add(new UploadFileHandler.FileInfo(path, "3"));
					}
				}
			}
		}
		for(UploadFilePluginEx p : mActivity.getPlugins(UploadFilePluginEx.class)){
			Collection<UploadFileHandler.FileInfo> infos = p.getUploadFiles();
			if(infos != null){
				for(UploadFileHandler.FileInfo fi : infos){
					if(!fi.mPath.startsWith("http")){
						files.add(fi);
					}
				}
			}
		}
		mUploadPlugin.setFileInfo(files);
		if(mUploadPlugin.isAllUploaded()){
			return false;
		}
		if(!mUploadPlugin.isUploading()){
			mUploadPlugin.requestUpload();
		}
		return true;
	}

	@Override
	public void onUploadFinish() {
		mActivity.continueSubmit(this);
	}
	
	/**
	 * A field's local pictures to upload before the submit.
	 */
	public static interface UploadFilePlugin extends ActivityBasePlugin{
		public Collection<String> getUploadFiles();
	}
	
	/**
	 * A field's local files (with their types) to upload before the submit.
	 */
	public static interface UploadFilePluginEx extends ActivityBasePlugin{
		public Collection<UploadFileHandler.FileInfo> getUploadFiles();
	}
}
