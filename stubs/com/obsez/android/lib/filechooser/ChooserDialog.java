// Stand-in for the file chooser library, which no registry here serves (see README).
package com.obsez.android.lib.filechooser;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the file chooser library's ChooserDialog, which no registry here serves: a dialog
 * that lists a folder's folders and the files with the given extensions, enters a folder on a
 * tap, goes back to the parent with goBack, and hands a chosen file to the chosen listener. It has
 * only the members that NfcFileBrowserActivity calls; the options menu, D-pad navigation and the
 * date format of the library are not shown.
 */
public class ChooserDialog {
    public interface Result {
        void onChoosePath(String path, File pathFile);
    }

    public interface OnBackPressedListener {
        void onBackPressed(AlertDialog dialog);
    }

    private final Context mContext;
    private int mTitleRes;
    private int mCancelRes = android.R.string.cancel;
    private int mIconRes;
    private boolean mDisableTitle;
    private boolean mTitleFollowsDir;
    private boolean mDisplayPath;
    private boolean mDirOnly;
    private boolean mAllowHidden;
    private String[] mSuffixes = new String[0];
    private Result mResult;
    private OnBackPressedListener mOnBackPressed;
    private File mCurrentDir = Environment.getExternalStorageDirectory();
    private final List<File> mEntries = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private AlertDialog mDialog;

    public ChooserDialog(Context context, int styleResId) {
        mContext = new ContextThemeWrapper(context, styleResId);
    }

    /**
     * okRes is dropped and the dialog gets no OK button, so with dirOnly set no folder can be
     * chosen. The library's OK button returns the current folder.
     */
    public ChooserDialog withResources(int titleRes, int okRes, int cancelRes) {
        mTitleRes = titleRes;
        mCancelRes = cancelRes;
        return this;
    }

    /**
     * All four labels are dropped, since the stub has no options menu to use them.
     */
    public ChooserDialog withOptionResources(int createDirRes, int deleteRes, int newFolderCancelRes, int newFolderOkRes) {
        return this;
    }

    public ChooserDialog disableTitle(boolean disable) {
        mDisableTitle = disable;
        return this;
    }

    public ChooserDialog enableOptions(boolean enable) {
        return this;
    }

    public ChooserDialog titleFollowsDir(boolean follows) {
        mTitleFollowsDir = follows;
        return this;
    }

    public ChooserDialog displayPath(boolean display) {
        mDisplayPath = display;
        return this;
    }

    public ChooserDialog enableDpad(boolean enable) {
        return this;
    }

    public ChooserDialog withFilter(boolean dirOnly, boolean allowHidden, String... suffixes) {
        mDirOnly = dirOnly;
        mAllowHidden = allowHidden;
        mSuffixes = suffixes;
        return this;
    }

    public ChooserDialog withIcon(int iconRes) {
        mIconRes = iconRes;
        return this;
    }

    public ChooserDialog withDateFormat(String format) {
        return this;
    }

    public ChooserDialog withChosenListener(Result result) {
        mResult = result;
        return this;
    }

    // A file starts the listing in its folder; null keeps the external storage folder.
    public ChooserDialog withStartFile(String startFile) {
        if (startFile != null) {
            File file = new File(startFile);
            mCurrentDir = file.isDirectory() ? file : file.getParentFile();
        }
        return this;
    }

    public ChooserDialog withOnBackPressedListener(OnBackPressedListener listener) {
        mOnBackPressed = listener;
        return this;
    }

    public ChooserDialog show() {
        ListView list = new ListView(mContext);
        mAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            File chosen = mEntries.get(position);
            if (chosen.isDirectory()) {
                listDir(chosen);
            } else {
                mDialog.dismiss();
                if (mResult != null) mResult.onChoosePath(chosen.getAbsolutePath(), chosen);
            }
        });
        mDialog = new AlertDialog.Builder(mContext)
                .setView(list)
                .setIcon(mIconRes)
                .setNegativeButton(mCancelRes, null)
                .create();
        mDialog.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP) return false;
            if (mOnBackPressed != null) mOnBackPressed.onBackPressed(mDialog);
            else mDialog.dismiss();
            return true;
        });
        listDir(mCurrentDir);
        mDialog.show();
        return this;
    }

    // Steps up to the parent folder; at the top the dialog closes.
    public void goBack() {
        File parent = mCurrentDir.getParentFile();
        if (parent == null) mDialog.dismiss();
        else listDir(parent);
    }

    private void listDir(File dir) {
        mCurrentDir = dir;
        mEntries.clear();
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()));
            for (File f : files) {
                if ((f.isHidden() && !mAllowHidden) || !(f.isDirectory() || (!mDirOnly && hasSuffix(f.getName())))) continue;
                mEntries.add(f);
            }
        }
        mAdapter.clear();
        for (File f : mEntries) mAdapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
        if (mDisableTitle) return;
        if (mDisplayPath) mDialog.setTitle(dir.getAbsolutePath());
        else if (mTitleFollowsDir) mDialog.setTitle(dir.getName());
        else if (mTitleRes != 0) mDialog.setTitle(mTitleRes);
    }

    private boolean hasSuffix(String name) {
        for (String suffix : mSuffixes) {
            if (name.toLowerCase().endsWith("." + suffix.toLowerCase())) return true;
        }
        return false;
    }
}
