/*
 * Lets a caller open a function from an Activity by its id, passing optional extras.
 */
package com.garbenor.web.fun;

import android.app.Activity;
import android.os.Bundle;

public interface FunLauncher {

	public void launch(Activity act,String funId,Bundle... bundles);
}
