/*
 * Builds a DataContext for one field by reading the configured field name's string value from a
 * Propertys and passing it as both constructor arguments.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.app.Activity;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.ui.a.fieldsitem.ValuesDataContextCreator;

/**
 * Translate order propertys to mark
 */
public class CliOrderFieldDataContextCreator implements ValuesDataContextCreator{
    private String fieldName ;
    public CliOrderFieldDataContextCreator(Activity act,String fieldName){
        this.fieldName = fieldName ;
    }

    @Override
    public DataContext createDataContext(Propertys propertys) {
        // Any exception while reading the value is printed and replaced by a context made from two
        // empty strings.
        try{
            String mark = propertys.getStringValue(fieldName);
            return new DataContext(mark,mark);
        }catch(Exception e){
            e.printStackTrace();
        }
        return new DataContext("", "");
    }
}
