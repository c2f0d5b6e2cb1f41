package com.garbenor.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the JSON key(s) of a field for JsonParseUtils. Several keys are separated by ",": the first
 * one present in the JSON is read; writing uses the first one. An empty key means the field name.
 * listItem is the element class of a List field; with buildItem the field is built from the whole
 * JSON object being parsed (as an instance of listItem).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonAnnotation {

	public String jsonKey() default "";

	public Class<?> listItem() default Object.class;

	public boolean buildItem() default false;
}
