/*
 * Runnable that, in mode 0, starts a document-tree request through FileOpener and, in any other
 * mode, lets the user pick a single file through a system picker. The picker path first looks for
 * activities that handle OPEN_DOCUMENT and falls back to GET_CONTENT. If neither has a handler, it
 * shows an explanatory dialog. With one handler, ChooserLauncher launches it directly. With
 * several, their sanitized labels appear in a list dialog whose chosen index goes to the same
 * launcher.
 */
package app.home;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;

public final class FilePickerTask implements Runnable {
    public final FileOpener chooser;
    public final int mode;

    public FilePickerTask(FileOpener chooser, int mode) {
        this.mode = mode;
        this.chooser = chooser;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.chooser.openDocumentTree(null);
                break;
            default:
                FileOpener opener = chooser;
                Intent openIntent = new Intent("android.intent.action.OPEN_DOCUMENT")
                        .addCategory("android.intent.category.OPENABLE")
                        .setType("*/*");
                // A raw list of ResolveInfo entries; the label loop below casts each element.
                ArrayList candidates = opener.findViewerActivities(openIntent);
                Intent pickIntent = openIntent;
                if (candidates.isEmpty()) {
                    // Older systems may only offer GET_CONTENT
                    pickIntent = new Intent("android.intent.action.GET_CONTENT")
                            .addCategory("android.intent.category.OPENABLE")
                            .setType("*/*");
                    candidates = opener.findViewerActivities(pickIntent);
                }
                // Reached with an empty list only when both OPEN_DOCUMENT and GET_CONTENT found no
                // handler.
                if (candidates.isEmpty()) {
                    DialogHelper.showAcknowledge(opener.activity,
                            "\u0424\u0430\u0439\u043b\u044b"
                    , "\u041d\u0430 \u044d\u0442\u043e\u0439 \u043c\u043e\u0434\u0435\u043b\u0438 \u0441\u0438\u0441\u0442\u0435\u043c\u043d\u044b\u0439 \u0432\u044b\u0431\u043e\u0440 \u0444\u0430\u0439\u043b\u043e\u0432 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d. \u041e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u043d\u044b\u0439 \u0444\u0430\u0439\u043b\u043e\u0432\u044b\u0439 \u043c\u0435\u043d\u0435\u0434\u0436\u0435\u0440 \u0438\u0437 \u0441\u043f\u0438\u0441\u043a\u0430 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0439. \u0415\u0441\u043b\u0438 \u0435\u0433\u043e \u043d\u0435\u0442, \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u0435 \u0444\u0430\u0439\u043b\u043e\u0432\u044b\u0439 \u043c\u0435\u043d\u0435\u0434\u0436\u0435\u0440 \u0438\u0437 \u043c\u0430\u0433\u0430\u0437\u0438\u043d\u0430 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0439 \u0432\u0430\u0448\u0435\u0433\u043e \u0422\u0412.");
                } else {
                    Activity activity = opener.activity;
                    // LOCAL_ONLY and the read-grant flag are added to whichever intent found
                    // handlers, after the lookup, so they take no part in matching.
                    Intent launchIntent = pickIntent.putExtra("android.intent.extra.LOCAL_ONLY", true)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    ChooserLauncher launcher = new ChooserLauncher(opener, candidates, launchIntent, 1);
                    // A single handler skips the list dialog; accept(0) launches that handler.
                    if (candidates.size() == 1) {
                        launcher.accept(0);
                    } else {
                        int count = candidates.size();
                        String[] labels = new String[count];
                        // Fills one label per candidate, in list order, so a label's index matches
                        // its candidate index. Once j reaches count it shows the list with -1 as
                        // the selected index and exits. For example, three handlers fill
                        // labels[0..2], then the dialog opens on the pass where j is 3.
                        for (int j = 0;; j++) {
                            if (j >= count) {
                                IntConsumerAdapter listener = new IntConsumerAdapter(launcher, 1);
                                DialogHelper.showList(opener.activity
                                , "\u0412\u044b\u0431\u043e\u0440 \u0444\u0430\u0439\u043b\u043e\u0432", "\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u043d\u044b\u0439 \u0444\u0430\u0439\u043b\u043e\u0432\u044b\u0439 \u043c\u0435\u043d\u0435\u0434\u0436\u0435\u0440",
                                        labels, -1, listener);
                                break;
                            }
                            labels[j] = ColorUtils.sanitizeTitle(((ResolveInfo) candidates.get(j))
                                    .loadLabel(activity.getPackageManager()).toString());
                        }
                    }
                }
                break;
        }
    }
}
