package com.garbenor.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The JSON key(s) that JsonParseUtils.buildObject takes the object's id from. Several keys are
 * separated by ",": the first one present wins. Without this annotation the key is "id".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JsonImplementation {

	public String idJsonKey() default "id";
}
