package com.garbenor.waiqing.ui.promotion;

import com.garbenor.utils.JsonAnnotation;
import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A promotion: status 1 not started, 2 in progress, 3 ended; its person in charge (charge_uid)
 * writes its summary (mSummary, read from the same JSON, never null) once it has ended.
 */
public class Promotion extends BaseItem {

	private static final long serialVersionUID = 1L;

	public String name;
	public int status;
	public String budget;
	public String explain;
	public long start_time;
	public long end_time;
	@JsonAnnotation(listItem = String.class)
	public List<String> pics = new ArrayList<String>();
	public String uid;
	public String uname;
	public String charge_uid;
	public String charge_uname;
	public boolean promotion_edit;

	@JsonAnnotation(buildItem = true, listItem = PromotionSummary.class)
	public PromotionSummary mSummary = new PromotionSummary(null);

	public Promotion(String id) {
		super(id);
	}

	/**
	 * The promotion's days, e.g. "2025-12-06 ~ 2026-01-05".
	 */
	public String getShowTime() {
		return DateFormatUtils.formatBarsYMd(start_time) + " ~ " + DateFormatUtils.formatBarsYMd(end_time);
	}

	/**
	 * The summary of a promotion, under the promotion's id: sales and gifts, the amounts sold and
	 * spent, pictures. has_fill: submitted; without it the summary is a draft kept on the phone.
	 */
	public static class PromotionSummary extends BaseItem {

		private static final long serialVersionUID = 1L;

		public boolean has_fill;
		public boolean summary_edit;
		public String sale_info;
		public String largess_info;
		public String summary;
		public String sale_price;
		public String promotion_price;
		@JsonAnnotation(listItem = String.class)
		public List<String> summary_pics = new ArrayList<String>();

		public PromotionSummary(String id) {
			super(id);
		}

		public boolean isDraft() {
			return !has_fill;
		}

		public String getSale_price() {
			return WUtils.formatPrice(sale_price);
		}

		public String getPromotion_price() {
			return WUtils.formatPrice(promotion_price);
		}
	}
}
