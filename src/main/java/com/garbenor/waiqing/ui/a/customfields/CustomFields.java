/*
 * Holds one custom field definition as parsed from JSON: its key name, display alias, type, flags,
 * content, default and current value. The raw properties object is kept alongside the typed
 * fields. Helpers classify the type (select or photo kinds) and combine the system and use flags.
 * A copy constructor rebuilds an instance from another one's properties and then copies every
 * declared field.
 */
package com.garbenor.waiqing.ui.a.customfields;

import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomTextManager;

import java.io.Serializable;

public class CustomFields implements Serializable {

    public static final String Extra_Intent = "custom_fields";

    private static final long serialVersionUID = 1L;

    /**
     * Raw JSON properties of the field, parsed as a nested item.
     */
    @JsonAnnotation(buildItem = true, listItem = Propertys.class)
    private Propertys propertys;

    public String alias;
    public String name;
    public String type;
    public boolean is_must;
    public boolean is_use;
    public boolean is_level;
    public String content;
    public String default_val;
    public boolean is_system;
    public String content_type;
    public String val;
    public String is_edit;

    public CustomFields() {
    }

    public CustomFields(CustomFields customFields) {
        // Fills this instance from the source's raw properties first; the explicit copies below
        // then override whatever that parse set for the same fields.
        JsonParseUtils.parseAll(customFields.getPropertys().getJSONObject(),this);

        this.alias = customFields.alias;
        this.name = customFields.name;
        this.type = customFields.type;
        this.is_must = customFields.is_must;
        this.is_use = customFields.is_use;
        this.is_level = customFields.is_level;
        this.content = customFields.content;
        this.default_val = customFields.default_val;
        this.is_system = customFields.is_system;
        this.content_type = customFields.content_type;
        this.val = customFields.val;
        this.is_edit = customFields.is_edit;
    }

    public boolean isSelect() {
        // Both single and multiple choice types count as select.
        return "select".equals(type)|| "multiselect".equals(type);
    }

    public boolean hasPhotoType() {
        return "pic".equals(type) || "pic_and_textarea".equals(type);
    }

    public boolean isCustomUse() {
        // A field counts only when it is enabled and is not a system field; isSystemUse is the
        // mirror case.
        return !is_system && is_use;
    }

    public boolean isSystemUse() {
        return is_system && is_use;
    }

    public String getAlias() {
        // The raw alias is passed through the custom text manager before display.
        return CustomTextManager.getInstance().formatCustomText(alias);
    }

    public Propertys getPropertys() {
        // Created lazily, so callers such as the copy constructor never get null.
        if(propertys == null){
            propertys = new Propertys();
        }
        return propertys;
    }
}
