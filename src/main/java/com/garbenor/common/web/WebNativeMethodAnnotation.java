/*
 * Runtime-retained method annotation giving a function name and an optional module name, empty by
 * default, readable through reflection.
 */
package com.garbenor.common.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface WebNativeMethodAnnotation {
    public String moduleName() default "";
    public String funName();

}
