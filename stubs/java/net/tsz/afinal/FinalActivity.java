/*
 * Working replacement for afinal's FinalActivity (net.tsz.afinal): binds the @ViewInject fields
 * of an object to the views of a view tree, looked up by the id resource named in idString, and
 * routes the views' clicks to the named methods. A field whose view the tree lacks stays as it is.
 */
package net.tsz.afinal;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import net.tsz.afinal.annotation.view.ViewInject;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FinalActivity extends Activity {

	public static void initInjectedView(Activity activity) {
		initInjectedView(activity, activity.getWindow().getDecorView());
	}

	/** Binds the fields declared by the object's class and its own superclasses. */
	public static void initInjectedView(Object injectedSource, View sourceView) {
		for (Class<?> c = injectedSource.getClass(); c != null && !isFrameworkClass(c); c = c.getSuperclass()) {
			initInjectedView(injectedSource, c, sourceView);
		}
	}

	/** Binds only the fields declared by the given class. */
	public static void initInjectedView(Object injectedSource, Class<?> clazz, View sourceView) {
		Context context = sourceView.getContext();
		for (Field field : clazz.getDeclaredFields()) {
			ViewInject inject = field.getAnnotation(ViewInject.class);
			if (inject == null) {
				continue;
			}
			int id = context.getResources().getIdentifier(inject.idString(), "id", context.getPackageName());
			View view = id == 0 ? null : sourceView.findViewById(id);
			if (view == null) {
				continue;
			}
			try {
				field.setAccessible(true);
				field.set(injectedSource, view);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			if (inject.click().length() > 0) {
				view.setOnClickListener(new MethodClickListener(injectedSource, inject.click()));
			}
		}
	}

	private static boolean isFrameworkClass(Class<?> c) {
		String name = c.getName();
		return name.startsWith("android.") || name.startsWith("androidx.") || name.startsWith("java.");
	}

	private static class MethodClickListener implements View.OnClickListener {

		private final Object mHandler;
		private final String mMethodName;

		MethodClickListener(Object handler, String methodName) {
			mHandler = handler;
			mMethodName = methodName;
		}

		@Override
		public void onClick(View v) {
			for (Class<?> c = mHandler.getClass(); c != null; c = c.getSuperclass()) {
				try {
					Method method = c.getDeclaredMethod(mMethodName, View.class);
					method.setAccessible(true);
					method.invoke(mHandler, v);
					return;
				} catch (NoSuchMethodException e) {
					// looked up again in the superclass
				} catch (InvocationTargetException e) {
					Throwable cause = e.getCause();
					throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
			throw new IllegalStateException("no method " + mMethodName + "(View) in " + mHandler.getClass());
		}
	}
}
