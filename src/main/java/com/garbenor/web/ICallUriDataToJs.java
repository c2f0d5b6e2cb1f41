/*
 * Declares one callback that receives an array of Uri values.
 */
package com.garbenor.web;

import android.net.Uri;

public interface ICallUriDataToJs {
    void callDataToChoiceFile2(Uri[] uris);
}
