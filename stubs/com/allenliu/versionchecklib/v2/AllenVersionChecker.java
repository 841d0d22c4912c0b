// A stand-in for the version-check library's entry point (com.allenliu.versionchecklib), not the real
// library. The one call, for an update (e.g. from MainActivity on Load_Config):
//
//   AllenVersionChecker.getInstance()
//       .downloadOnly(UIData.create().setTitle(title).setContent(content).setDownloadUrl(url))
//       .setCustomVersionDialogListener(Utils.createCustomDialog(force))
//       .executeMission(context);
//
// It shows the dialog the listener builds; its versionchecklib_version_dialog_commit button opens the
// download URL with ACTION_VIEW (downloading and installing is the host's).
package com.allenliu.versionchecklib.v2;

import com.allenliu.versionchecklib.v2.builder.DownloadBuilder;
import com.allenliu.versionchecklib.v2.builder.UIData;

public class AllenVersionChecker {
    private static final AllenVersionChecker INSTANCE = new AllenVersionChecker();

    public static AllenVersionChecker getInstance() {
        return INSTANCE;
    }

    public DownloadBuilder downloadOnly(UIData uiData) {
        return new DownloadBuilder(uiData);
    }
}
