package com.garbenor.waiqing.ui.offline;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.db.XDB;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.ui.clientmanage.Company;
import com.garbenor.waiqing.ui.report.goods.Goods;
import com.garbenor.waiqing.ui.report.order.SelectSinglePriceActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.io.FileReader;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GoodsXmlDownloadFileHandler extends OfflineManager.DownloadFileHanlder implements OfflineHttpProvider{

	@Override
	public JSONObject onHandleEvent(String funId, Event event,
			String url, RequestParams rp) throws Exception {
		// Children of one parent are listed: types first, each marked istype "1", then goods. An
		// empty id is treated as pid "0".
		if(event.isEventCode("/report/goods")){
			String typeId = rp.getUrlParams("id");
			if(TextUtils.isEmpty(typeId)){
				typeId = "0";
			}
			
			List<GoodsOfflineData> goods = XDB.getInstance().readAll(XDB.getTableName(GoodsOfflineData.class),
					"pid='"+escapeSql(typeId)+"'",true);
			List<GoodsOfflineTypeData> types = XDB.getInstance().readAll(XDB.getTableName(GoodsOfflineTypeData.class),
					"pid='"+escapeSql(typeId)+"'",true);
			JSONObject jo = new JSONObject();
			JSONArray ja = new JSONArray();
			for(GoodsOfflineTypeData type : types){
				JSONObject joItem = new JSONObject(type.mJsonData);
				joItem.put("istype", "1");
				ja.put(joItem);
			}
			for(GoodsOfflineData g : goods){
				JSONObject joItem = new JSONObject(g.mJsonData);
				ja.put(joItem);
			}
			jo.put("list", ja);
			return jo;
		}else if(event.isEventCode("/report/searchgoods")){
			// The name is wrapped in % wildcards, so any goods whose name contains the text match.
			// A null name is searched as the text "null".
			String name = rp.getUrlParams("name");
			// double quotes inside the search text are escaped for the quoted literal
			List<GoodsOfflineData> goods = XDB.getInstance().readAll(XDB.getTableName(GoodsOfflineData.class),
					"name like \"%" + String.valueOf(name).replace("\"", "\"\"") + "%\"",true);
			JSONObject jo = new JSONObject();
			JSONArray ja = new JSONArray();
			for(GoodsOfflineData g : goods){
				JSONObject joItem = new JSONObject(g.mJsonData);
				ja.put(joItem);
			}
			jo.put("list", ja);
			return jo;
		}else if(event.isEventCode("/report/scan")){
			String bc = rp.getUrlParams("barcode");
			// An empty barcode skips the lookup and falls through to the empty object at the end.
			// When cli_id is given, the first entry of readPrice's list is added to each match as
			// cli_price.
			if(!TextUtils.isEmpty(bc)){
				List<GoodsOfflineData> datas = XDB.getInstance().readAll(XDB.getTableName(GoodsOfflineData.class),
						"barcode='"+bc.replace("'", "''")+"'",true);
				if(datas != null){
					JSONObject joRoot = new JSONObject();
					JSONArray ja = new JSONArray();
					for(GoodsOfflineData data : datas){
						String cli_id = rp.getUrlParams("cli_id");
						JSONObject joGoods = new JSONObject(data.mJsonData);
						if(!TextUtils.isEmpty(cli_id)){
							JSONObject joPrice = readPrice(cli_id, data.getId());
							SelectSinglePriceActivity.Price p = WUtils.getFirstItem(JsonParseUtils.parseArrays(joPrice, "list", SelectSinglePriceActivity.Price.class));
							if(p != null){
								joGoods.put("cli_price", p.price);
							}
						}
						ja.put(joGoods);
					}
					joRoot.put("list", ja);
					return joRoot;
				}
			}
		}else if(event.isEventCode("/report/goodscliprice")){
			String cli_id = rp.getUrlParams("cli_id");
			String goods_id = rp.getUrlParams("goods_id");
			// readPrice returns null when the goods id is not stored; the request then gets an
			// empty object.
			JSONObject jo = readPrice(cli_id, goods_id);
			if(jo != null){
				return jo;
			}
		}else if(event.isEventCode("/report/goodsinfo")){
			String id = rp.getUrlParams("id");
			JSONObject jo = new JSONObject();
			Context context = XApplication.getApplication();
			// The detail reply holds up to two sections of name/val items. The first has the name,
			// the type (only if a type with the goods' pid exists) and the barcode (only if
			// non-empty). The second lists the other prices and is added only when price_list is
			// non-empty; for example, price 12.5 shows as "￥12.5". If the goods or its parse is
			// missing, an empty object is returned.
			GoodsOfflineData data = (GoodsOfflineData) XDB.getInstance().readById(XDB.getTableName(GoodsOfflineData.class), id,true);
			if(data != null){
				Goods goods = JsonParseUtils.buildObject(Goods.class, new JSONObject(data.mJsonData));
				if(goods != null){
					JSONArray ja = new JSONArray();
					JSONObject joItem = new JSONObject();
					joItem.put("title", context.getString(R.string.goods_info));
					JSONArray jaItem = new JSONArray();
					jaItem.put(buildItem(R.string.goods_name, goods.getName()));
					GoodsOfflineTypeData type = XDB.getInstance().readById(data.pid, GoodsOfflineTypeData.class,true);
					if(type != null){
						jaItem.put(buildItem(R.string.goods_type, type.name));
					}
					if(!TextUtils.isEmpty(goods.barcode)){
						jaItem.put(buildItem(R.string.barcode, goods.barcode));
					}
					joItem.put("items", jaItem);
					ja.put(joItem);
					
					if(goods.price_list != null && goods.price_list.size() > 0){
						JSONObject joItem1 = new JSONObject();
						joItem1.put("title", context.getString(R.string.goods_other_price));
						JSONArray jaItem1 = new JSONArray();
						for(Goods.CustomPrice p : goods.price_list){
							jaItem1.put(buildItem(p.name, "￥"+String.valueOf(p.price)));
						}
						joItem1.put("items", jaItem1);
						ja.put(joItem1);
					}
					jo.put("list", ja);
					return jo;
				}
			}
			return jo;
		}else if(event.isEventCode("/report/warehouse")){
			// Warehouses whose name is empty or the literal text "null" are left out. A record
			// without "name" throws in getString, is printed and skipped. If readAll returns null,
			// the reply has no "list" key.
			List<WareHouseOffline> houses = XDB.getInstance().readAll(WareHouseOffline.class, true);
			JSONObject jo = new JSONObject();
			if(houses != null){
				JSONArray ja = new JSONArray();
				for(WareHouseOffline h : houses){
					try {
						JSONObject joItem = new JSONObject(h.mJsonData);
						String name = joItem.getString("name");
						if(!TextUtils.isEmpty(name) && !"null".equals(name)){
							ja.put(joItem);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				jo.put("list", ja);
			}
			return jo;
		}
		return new JSONObject();
	}
	
	/**
	 * The string resource is resolved through the application context and then passed to the
	 * String overload.
	 */
	public JSONObject buildItem(int resId,String val) throws JSONException{
		return buildItem(XApplication.getApplication().getString(resId), val);
	}
	
	public JSONObject buildItem(String name,String val)throws JSONException{
		JSONObject jo = new JSONObject();
		jo.put("name", name);
		jo.put("val", val);
		return jo;
	}
	
	/**
	 * Returns null only when goods_id is not stored. Special prices for this client and goods win,
	 * each labelled with the special-price name. Otherwise, if the client is found and the goods
	 * has price_type 2, the level prices for the client's cli_level_id are used. If neither gives
	 * rows, a single entry is built from the goods' "price"; it gets a fresh random UUID as id,
	 * and getString throws if "price" is absent. For example, goods with price_type 1 and no
	 * special price always end on that single entry.
	 */
	public JSONObject readPrice(String cli_id,String goods_id)throws Exception{
		JSONObject jo = null;
		GoodsOfflineData data = XDB.getInstance().readById(goods_id, GoodsOfflineData.class,true);
		if(data != null){
			List<GoodsSpecialPriceData> sps = XDB.getInstance().readAll(XDB.getTableName(GoodsSpecialPriceData.class), 
					"mer_id='"+escapeSql(goods_id)+"' and cli_id='"+escapeSql(cli_id)+"'",true);
			if(sps != null && sps.size() > 0){
				jo = new JSONObject();
				jo.put("is_edit", true);
				JSONArray ja = new JSONArray();
				for(GoodsSpecialPriceData g : sps){
					JSONObject joItem = new JSONObject(g.mJsonData);
					joItem.put("name", WUtils.getString(R.string.report_order_special_price));
					joItem.put("is_use", true);
					ja.put(joItem);
				}
				jo.put("list", ja);
			}else{
				Company c = CompanyDownloadFileHandler.readById(cli_id);
				if(c != null){
					if(WUtils.safeGetInt(new JSONObject(data.mJsonData), "price_type") == 2){
						List<GoodsLevelPriceData> lps = XDB.getInstance().readAll(XDB.getTableName(GoodsLevelPriceData.class), 
								"mer_id='"+escapeSql(goods_id)+"' and cli_level_id='"+escapeSql(String.valueOf(c.cli_level_id))+"'",true);
						if(lps != null && lps.size() > 0){
							jo = new JSONObject();
							jo.put("is_edit", true);
							JSONArray ja = new JSONArray();
							for(GoodsLevelPriceData g : lps){
								JSONObject joItem = new JSONObject(g.mJsonData);
								joItem.put("is_use", true);
								ja.put(joItem);
							}
							jo.put("list", ja);
						}
					}
				}
			}
			if(jo == null){
				jo = new JSONObject();
				jo.put("is_edit", true);
				JSONArray ja = new JSONArray();
				JSONObject joItem = new JSONObject();
				JSONObject joGoods = new JSONObject(data.mJsonData);
				joItem.put("id", UUID.randomUUID().toString());
				joItem.put("price", joGoods.getString("price"));
				joItem.put("name", XApplication.getApplication().getString(R.string.report_order_unify_price));
				// This entry carries is_use as the string "1", while the special and level entries
				// use boolean true.
				joItem.put("is_use", "1");
				ja.put(joItem);
				jo.put("list", ja);
				
			}
		}
		return jo;
	}

	@Override
	public boolean onHandleDownloadFile(String filePath, Class<?> itemClazz)
			throws Exception {
		// Events are read until END_DOCUMENT. An element that fails is printed and skipped so
		// parsing goes on, and the finally block closes the reader even if parsing throws.
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		FileReader reader = new FileReader(filePath);
		try {
		parser.setInput(reader);
		int eventType;
		do{
			eventType = parser.next();
			if(eventType == XmlPullParser.START_TAG){
				String name = parser.getName();
				try {
					if("goods_list".equals(name)){
						JSONObject jo = xmlToJson(parser);
						deleteOrInsert(new GoodsOfflineData(jo), jo, GoodsOfflineData.class);
					}else if("type_list".equals(name)){
						JSONObject jo = xmlToJson(parser);
						deleteOrInsert(new GoodsOfflineTypeData(jo), jo, GoodsOfflineTypeData.class);
					}else if("level_price".equals(name)){
						JSONObject jo = xmlToJson(parser);
						deleteOrInsert(new GoodsLevelPriceData(jo), jo, GoodsLevelPriceData.class);
					}else if("special_price".equals(name)){
						JSONObject jo = xmlToJson(parser);
						deleteOrInsert(new GoodsSpecialPriceData(jo), jo, GoodsSpecialPriceData.class);
					}else if("warehouse".equals(name)){
						JSONObject jo = xmlToJson(parser);
						deleteOrInsert(new WareHouseOffline(jo), jo, WareHouseOffline.class);
					}else if("auth".equals(name)){
						JSONObject jo = xmlToJson(parser);
						// The auth element is always upserted, without the delete check the other
						// elements get. isShowWareHouse reads it back by the id "goods_auth".
						XDB.getInstance().updateOrInsert(new GoodsAuth(jo), true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}while(eventType != XmlPullParser.END_DOCUMENT);
		} finally {
			reader.close();
		}
		return true;
	}
	
	private static String escapeSql(String value){
		return String.valueOf(value).replace("'", "''");
	}
	
	public static boolean isShowWareHouse(){
		GoodsAuth a = XDB.getInstance().readById("goods_auth", GoodsAuth.class,true);
		// Returns false when no auth record is stored.
		return a == null ? false : a.is_show_warehouse;
	}

	@Override
	public <T> void deleteAll(Class<T> itemClazz) {
		// These five tables, which the XML download fills, are cleared; itemClazz is not used.
		XDB.getInstance().deleteAll(GoodsOfflineData.class,true);
		XDB.getInstance().deleteAll(GoodsOfflineTypeData.class,true);
		XDB.getInstance().deleteAll(GoodsLevelPriceData.class,true);
		XDB.getInstance().deleteAll(GoodsSpecialPriceData.class,true);
		XDB.getInstance().deleteAll(WareHouseOffline.class,true);
	}
	
	/**
	 * Must be called while the parser is on a start tag. The element's attributes become top-level
	 * keys. Every child element with a different tag adds its attributes to one array, stored
	 * under the first child's tag name. For example, goods_list id="5" holding two unit children
	 * with a="1" and a="2" gives {"id":"5","unit":[{"a":"1"},{"a":"2"}]}. Text content is ignored,
	 * and the loop ends at the first end tag with the element's own name.
	 */
	private JSONObject xmlToJson(XmlPullParser parser) throws Exception{
		String tagName = parser.getName();
		JSONObject jo = new JSONObject();
		parseAttributes(jo, parser);
		JSONArray ja = null;
		int eventType;
		do{
			eventType = parser.next();
			if(eventType == XmlPullParser.START_TAG){
				String name = parser.getName();
				if(!tagName.equals(name)){
					if(ja == null){
						ja = new JSONArray();
						jo.put(name, ja);
					}
					ja.put(parseAttributes(new JSONObject(), parser));
				}
			}else if(eventType == XmlPullParser.END_TAG){
				String name = parser.getName();
				if(tagName.equals(name)){
					break;
				}
			}
		}while(true);
		return jo;
	}
	
	/**
	 * Every attribute is stored as a string value under its own name, and the same object is
	 * returned so calls can be chained into put.
	 */
	private JSONObject parseAttributes(JSONObject jo,XmlPullParser parser) throws Exception{
		int length = parser.getAttributeCount();
		for(int i = 0;i < length;i++){
			jo.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		return jo;
	}
	
	@Override
	public void interceptRequestParams(RequestParams rp) {
		super.interceptRequestParams(rp);
		rp.add("is_xml", "1");
	}
}
