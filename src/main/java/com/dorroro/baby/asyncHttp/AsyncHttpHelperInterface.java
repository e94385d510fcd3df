/*
 * Callbacks AsyncHttpHelper invokes: start, finish, success as String body or File, and failure
 * with nullable body.
 */
package com.dorroro.baby.asyncHttp;

import java.io.File;

public interface AsyncHttpHelperInterface {

    void onHttpStart();
    void onHttpFinish();
    void onHttpSuccess(final int statusCode, final String result);
    void onHttpFailure(final String result, final String error);
    void onHttpSuccess(final int statusCode, final File result);
}
