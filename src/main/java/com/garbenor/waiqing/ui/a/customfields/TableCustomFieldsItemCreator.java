/*
 * Turns a custom-field definition into a TableFieldsItem. It copies the name, parses the "columns"
 * array into TableColumn objects ordered by their sort value, derives paging from "page_size" and
 * takes the row cap from "max_rows", which defaults to 100.
 */
package com.garbenor.waiqing.ui.a.customfields;

import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsManager;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.report.table.TableFieldsItem;
import com.garbenor.waiqing.ui.a.report.table.model.TableColumn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;

public class TableCustomFieldsItemCreator implements CustomFieldsManager.CustomFieldsItemCreator {
    @Override
    public FieldsItem onCreateCustomFieldsItem(CustomFields customFields, String id) {
        TableFieldsItem tableFieldsItem = new TableFieldsItem(id);
        tableFieldsItem.setSchemaName(customFields.name);

        List<TableColumn> columns = parseColumns(customFields.getPropertys().getJSONArray("columns"));
        tableFieldsItem.setColumns(columns);
        // A missing or non-positive page_size turns pagination off and falls back to 10 rows per
        // page. For example, page_size 20 gives size 20 with paging on, while 0 gives size 10 with
        // paging off.
        int pageSize = customFields.getPropertys().getIntValue("page_size", 0);
        tableFieldsItem.setPageSize(pageSize > 0 ? pageSize : 10);
        tableFieldsItem.setIsPagination(pageSize > 0);
        int maxRows = customFields.getPropertys().getIntValue("max_rows", 100);
        tableFieldsItem.setMaxRows(maxRows);
        return tableFieldsItem;
    }

    /**
     * A null or empty array returns Collections.emptyList, which is immutable. Otherwise, an
     * element is dropped whenever TableColumn.fromJson returns null for it.
     */
    static List<TableColumn> parseColumns(JSONArray jsonArray) {
        if (jsonArray == null || jsonArray.length() == 0) {
            return Collections.emptyList();
        }

        List<TableColumn> columns = new ArrayList<>(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            TableColumn column = TableColumn.fromJson(jsonArray.optJSONObject(i));
            if (column != null) {
                columns.add(column);
            }
        }

        // Sorts ascending by the sort field. Collections.sort is stable, so columns that share a
        // sort value keep their order from the array.
        Collections.sort(columns, new Comparator<TableColumn>(){

            @Override
            public int compare(TableColumn previous, TableColumn next) {
                return Integer.compare(previous.sort, next.sort);
            }
        });
        return columns;
    }
}
