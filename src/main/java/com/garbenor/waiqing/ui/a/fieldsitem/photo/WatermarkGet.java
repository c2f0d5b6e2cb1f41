/*
 * Holds watermark settings: an is_open_save string and a list of items, each with field_name,
 * field_name_cn and field_name_value; the plugin reads an item named "location" as the photo
 * location.
 */
package com.garbenor.waiqing.ui.a.fieldsitem.photo;

import com.garbenor.waiqing.activity.fun.BaseItem;

import java.util.List;

public class WatermarkGet extends BaseItem {
    public String is_open_save;
    public List<ListDTO> list;

    public WatermarkGet(String id) {
        super(id);
    }

    public static class ListDTO extends BaseItem {

        public String field_name;
        public String field_name_cn;
        public String field_name_value;

        public ListDTO(String id) {
            super(id);
        }

    }
}
