/*
 * Models a track expense item for approval. Its fields are filled by reflection from the "data"
 * object of a JSON response, including the approval steps and driving records.
 */
package com.garbenor.waiqing.track.entity;

import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.track.Track;
import com.garbenor.waiqing.ui.approval.ApplyItem;
import com.garbenor.waiqing.ui.approval.ApprovalInfo;
import com.garbenor.waiqing.ui.approval.ApprovalItemBase;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class TrackExpenseDetailDTO extends ApplyItem implements ApprovalItemBase {

    public int approval_id;
    public int relation_apply_id;
    public int relation_apply_type;
    public float fix_cost;
    public String fix_cost_reason;
    /**
     * Private, so other classes can read it only through canEditMoney.
     */
    private boolean can_edit_money;
    public int is_show_next_approve;
    public String subject_name;
    public String relation_data_str;
    public int process_is_end;
    public float cost;
    @JsonAnnotation(listItem = ApprovalInfo.class)
    public List<ApprovalInfo> process_list = new ArrayList<ApprovalInfo>();

    @JsonAnnotation(listItem = Track.class)
    public List<Track> driving_record_list = new LinkedList<Track>();

    public TrackExpenseDetailDTO(JSONObject jsonObject) {
        // Needs a "data" object: if it is missing, optJSONObject returns null and this line throws
        // a NullPointerException.
        super(jsonObject.optJSONObject("data").optString("id"));
        // The listItem annotations on the two list fields give the element classes that parseAll
        // uses when it builds those lists.
        JsonParseUtils.parseAll(jsonObject.optJSONObject("data"), this);
    }

    public boolean canEditMoney() {
        return can_edit_money;
    }
}
