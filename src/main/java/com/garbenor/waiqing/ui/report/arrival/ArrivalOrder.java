/*
 * Holds one order record and its goods lines as public fields, almost all strings, with
 * identifiers passed up to IDObject through the constructors. GoodsInfoDTO describes one goods
 * line with pricing, quantity, warehouse, review and delivery fields, and ArrivalOrder keeps a
 * list of them in goods_info. No field is validated or converted here; numbers, flags and times
 * are kept as the strings given, except the few typed fields noted below.
 */
package com.garbenor.waiqing.ui.report.arrival;

import com.garbenor.core.IDObject;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.JsonImplementation;

import java.util.ArrayList;
import java.util.List;

/**
 * The annotation marks "id" as the JSON key for the object's identifier.
 */
@JsonImplementation(idJsonKey="id")
public class ArrivalOrder extends IDObject{
	private static final long serialVersionUID = 1L;
	/**
	 * A public field kept separate from the id handed to the IDObject constructor; nothing here
	 * keeps the two equal.
	 */
	public String id ;
	
    public String war_id ;
    public String data_type ;
    public String data_group ;
    public String new_visit_id ;
    public String f_farmer_id;
    public String f_com_id ;
    public String com_id ;
    public String uid ;
    public String time ;
    public String day_time ;
    public String day ;
    public String week ;
    public String month ;
    public String firstupdate ;
    public String lastupdate ;
    public String is_need_delivery ;
    public String lng ;
    public String lat ;
    public String location ;
    public String status ;
    public String is_verify ;
    public String ext_field ;
    public String source_type ;
    
    public String set_is_open_stock;//是否开启进出
    public String is_offline;//是否线下
    public String pat_cli_id ;//关联客户
    public String cli_id ;

	public String amount_payable;
	public String total_price;
	public String discount_ratio;
	public String process_is_end;
	//收货信息
	public String consignee;  //收货人
	public String consignee_phone;  //收货人电话
	public String consignee_address;//收货地址
	public String payment_schedule;  //付款计划
	public String order_code;  //订单编号
	public String remark;  //备注
	public String delivery_status;
	public String total_num;
	/**
	 * Typed as Object, so these three fields hold whatever value type is assigned, without
	 * conversion.
	 */
	public Object verify_remark;
	public Object approval_id;
	public Object express_num;
	/**
	 * The annotation names GoodsInfoDTO as the element type of goods_info.
	 */
	@JsonAnnotation(listItem=GoodsInfoDTO.class)
	public List<GoodsInfoDTO> goods_info = new ArrayList<ArrivalOrder.GoodsInfoDTO>();
	public String is_shipment;
    /**
     * A primitive boolean, so it defaults to false when never set.
     */
    public boolean is_need_payment;
    public String bind_goods;
    public String bind_name;
    public String verify_time;
    public String set_is_approve;
    public String set_is_level;
    public String time_num;
    public String user_name;
    public String no_pay_money;
    public String pay_money;
    /**
     * Defaults to false for every new order.
     */
    public boolean selected = false;

	public ArrivalOrder(String id) {
		super(id);
	}
	/**
	 * Same identifier key as the outer class; each goods line is its own IDObject.
	 */
	@JsonImplementation(idJsonKey="id")
	public static class GoodsInfoDTO extends IDObject{
		
		private static final long serialVersionUID = 1L;
	    public String id ;
	    public String war_id ;
	    public String data_type ;
	    public String data_group ;
	    public String new_visit_id ;
	    public String f_farmer_id;
	    public String f_com_id ;
	    public String com_id ;
	    public String uid ;
	    public String time ;
	    public String day_time ;
	    public String day ;
	    public String week ;
	    public String month ;
	    public String firstupdate ;
	    public String lastupdate ;
	    public String lng ;
	    public String lat ;
	    public String location ;
	    public String status ;
	    public String ext_field ;
	    public String source_type ;
		public String is_offline;
	    public String pat_cli_id ;//关联客户
	    public String cli_id ;
		/**
		 * Kept as Object, unlike the string quantity fields amount and arrival_number.
		 */
		public Object number;
		public String standard_name;
		public String process_is_end;
		public String remark;  //备注
		public String order_id;    //订单外键id
		public String order_code;  //订单编号
		public String pic;     //图片路径
		public String price;     //商品单价
		public String amount;     //数量
		public String sin_price;
		public Object store_id;      //仓库外键id
		public Object store_name;    //仓库名称
		public String is_verify;     //审核状态
		public Object audit_uid;     //审核人id
		public String verify_time;   //审核时间
		public String express_num;
	    public String is_shipment;
		public Object bind_amount;
	    public String bind_name;
		public String delivery_status;
		public String order_number;  //订单编号
		/**
		 * Primitive int and long here, so both read 0 when never set rather than null.
		 */
		public int delivered_num;//已配发数量
		public long arrival_time;//到货日期
		public String arrival_number;//到货数量
		public String order_survey_id;
		public String unit_name;
		public String consignee;  //收货人
		public String consignee_phone;  //收货人电话
		public String consignee_address;//收货地址
		public String barcode;
		public String mer_id;//商品主键
		 public String update_time;//保存时间
		 public String f_mer_id;//所属商品
		 public String mer_name;//所属商品名称
		 public String mer_type_id;//所属商品类型id
		 public String mer_type_name;//所属商品类型名称
		public GoodsInfoDTO(String id) {
			super(id);
		}
	}
	
}
