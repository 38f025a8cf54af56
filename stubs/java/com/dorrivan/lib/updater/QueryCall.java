// Stand-in for the updater library's QueryCall (com.dorrivan.lib.updater, not served): the answer
// of UpdaterKit.checkAppInfo.
package com.dorrivan.lib.updater;

import com.dorrivan.lib.updater.net.model.AppInfo;

public interface QueryCall {
    void onSuccess(AppInfo info);

    void onFail(int code, String message);
}
