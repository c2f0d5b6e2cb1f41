/*
 * Working replacement for afinal's view binding (net.tsz.afinal): marks a field to be bound to the
 * view whose id resource is named idString; click names a method of the same object, taking a
 * View, that the view's clicks call.
 */
package net.tsz.afinal.annotation.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ViewInject {

	String idString();

	String click() default "";
}
