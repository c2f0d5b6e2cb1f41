package com.garbenor.waiqing.http;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.utils.FileHelper;
import com.garbenor.waiqing.URLUtils;

import java.io.File;

import org.json.JSONObject;

public class PostFileRunner extends XHttpRunner{
	
	private final TypeProvider mTypeProvider;
	private final String mUrl;
	
	public interface TypeProvider{
		public void onAddType(RequestParams p,String paramTypeId,String filePath)throws Exception;
	}

	public static class DefaultTypeProvider implements TypeProvider{

		@Override
		public void onAddType(RequestParams p, String paramTypeId,String filePath) throws Exception{
			String attchType = "2";
			if("2".equals(paramTypeId)){
				
			}else if("3".equals(paramTypeId)){
				if(!FileHelper.isBitmapFile(filePath)){
					throw new BitmapErrorException();
				}
				attchType = "3";
			}else if("4".equals(paramTypeId)){
				attchType = "4";
			}else if("1".equals(paramTypeId)){
				attchType = "1";
			}else if("6".equals(paramTypeId)){
				attchType = "6";
			}else{
				attchType = "5";
			}
			p.add("type", attchType);
			p.add("makethumb","1");
		}
		
	}
	
	public interface FileInfoProvider{
		public String objetName();
	}
	
	public PostFileRunner(){
		this(URLUtils.UploadFile);
	}
	
	public PostFileRunner(String url){
		this(url, null);
	}
	
	public PostFileRunner(String url,TypeProvider tp){
		mUrl = url;
		mTypeProvider = tp == null ? new DefaultTypeProvider() : tp;
	}
	
	@Override
	public void onEventRun(Event event) throws Exception {
		RequestParams p = new RequestParams();
		Object paramtype = event.getParamAtIndex(0);
		final String paramTypeId = paramtype == null ? null : paramtype.toString();
		final String strPath = (String)event.getParamAtIndex(1);
		
		mTypeProvider.onAddType(p, paramTypeId, strPath);
		p.put("file", new File(strPath));
		
		final JSONObject jo = doPost(event, mUrl, p);
		event.addReturnParam(jo.getString("url"));
		if(jo.has("thumburl")){
			event.addReturnParam(jo.getString("thumburl"));
		}else{
			event.addReturnParam("");
		}
		
		event.addReturnParam(new FileInfoProvider() {
			
			@Override
			public String objetName() {
				return jo.optString("objectName", "");
			}
		});
		
		event.setSuccess(true);
	}
}
