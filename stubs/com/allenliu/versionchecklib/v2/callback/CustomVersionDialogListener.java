// A stand-in for the version-check library's dialog hook (com.allenliu.versionchecklib), not the real
// library: the host builds the update dialog for the given title and content. The library then wires
// the buttons it finds by id name: versionchecklib_version_dialog_commit (opens the download URL) and
// versionchecklib_version_dialog_cancel (closes the dialog). See DownloadBuilder.
package com.allenliu.versionchecklib.v2.callback;

import android.app.Dialog;
import android.content.Context;

import com.allenliu.versionchecklib.v2.builder.UIData;

public interface CustomVersionDialogListener {
    Dialog getCustomVersionDialog(Context context, UIData versionBundle);
}
