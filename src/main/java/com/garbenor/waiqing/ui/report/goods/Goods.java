/*
 * Goods model read from JSON keyed by "id". It exposes name, standard, price and picture through
 * GoodsProtocol. An istype of "1" makes isDept true. getGoodsPrice prefers cli_price over price,
 * and compare orders by type first, then by numeric job id.
 */
package com.garbenor.waiqing.ui.report.goods;

import android.text.TextUtils;

import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.JsonImplementation;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.utils.WUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonImplementation(idJsonKey="id")
public class Goods extends BaseUser implements GoodsProtocol{

	private static final long serialVersionUID = 1L;
	
	public String barcode;
	public String price;
	public String cli_price;
	public String pic;
	@JsonAnnotation(jsonKey="pics", listItem=String.class)
	public List<String> pics;
	public String report_price;
	public String status;
	public boolean show_storage;
	public double storage_num;
	
	@JsonAnnotation(jsonKey="istype")
	String isType;
	
	@JsonAnnotation(jsonKey="standard,standard_name")
	public String standard = "";
	
	public int sort_key;
	public String sale_price;
	
	public long time;
	public boolean is_time;
	
	@JsonAnnotation(
			listItem=CustomPrice.class)
	public List<CustomPrice> price_list = new ArrayList<Goods.CustomPrice>();

	public Goods(String id) {
		super(id);
	}
	
	public Goods(String id,String name){
		super(id);
		this.name = name;
	}
	
	@Override
	public boolean isDept() {
		return "1".equals(isType);
	}
	
	public String getDeclaredName(){
		// Example: name "Tea" and standard "500g" give "Tea  500g". A name alone gives "Tea  "
		// with trailing spaces. Only when both are empty is the result "".
		String str = getName()+"  "+standard;
		if(TextUtils.isEmpty(standard) && TextUtils.isEmpty(getName())){
			str = "";
		}
		return str;
	}

	@Override
	public String getGoodsId() {
		return getId();
	}
	
	@Override
	public String getGoodsName() {
		return name;
	}

	@Override
	public String getGoodsStandard() {
		return standard;
	}

	@Override
	public double getGoodsPrice() {
		// An empty or null cli_price falls back to price.
		if(TextUtils.isEmpty(cli_price)){
			return WUtils.safeParseDouble(price);
		}
		return WUtils.safeParseDouble(cli_price);
	}

	@Override
	public String getGoodsPic() {
		return pic;
	}
	
	public static int compare(int oriType,String oriJobId,int newType,String newJobId){
		// Example: types 2 and 1 give 1 whatever the ids. Equal types with ids "7" and "3" give 4.
		if(oriType == newType)
			return SystemUtils.safeParseInt(oriJobId) - SystemUtils.safeParseInt(newJobId);
		else
			return  oriType - newType;
	}
	
	@Override
	public String getInfo() {
		return "";
	}
	
	public static class CustomPrice implements Serializable{
		private static final long serialVersionUID = 1L;
		
		public String name;
		public double price;
	}
}
