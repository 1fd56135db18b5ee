/*
 * Shows a full-screen dialog that browses the app's Google Drive folder and downloads a chosen
 * SQLite file for import. The constructor checks for a signed-in account, searches for that
 * folder, records its ID as the root and lists it, with every step running asynchronously through
 * Task success listeners. refresh fills the list with folders first and files after. A click
 * either goes back to the root, opens a folder or, through getChosenFile, downloads a file into
 * app storage and hands it to the FileSelectedListener. The root ID, the current name array and
 * the Drive helper are state shared by these callbacks.
 */
package de.valmebex.verbrauchsrechner.util;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;

import de.valmebex.verbrauchsrechner.MainActivity;
import de.valmebex.verbrauchsrechner.R;

import java.io.File;
import java.util.List;

/**
 * Provides UI Google Drive dialogs
 */
public class DriveChooser {
    /**
     * Clicking this entry lists the root folder again rather than the folder one level up, so from
     * any depth it jumps straight back to the root.
     */
    private static final String PARENT_DIR = "..";
    private final Activity activity;
    private final Dialog dialog;
    private final ListView list;
    private File currentPath;
    /**
     * Names in list order, rebuilt by every refresh; item clicks read the names back from the list
     * adapter.
     */
    private String[] fileList;
    private DriveServiceHelper mDriveServiceHelper;
    /**
     * Set once the folder search finds the root; it stays null until then, or for good if none is
     * found. refresh compares against it to decide whether to add the PARENT_DIR entry.
     */
    private String rootFolderID;

    public interface FileSelectedListener {
        void fileSelected(File file);
    }
    
    /**
     * May stay null; then a download still completes and the dialog closes, but nothing receives
     * the file.
     */
    private FileSelectedListener fileListener;

    /**
     * Returns this so it can be chained after the constructor; it has to be set before a download
     * finishes for the file to reach it.
     */
    public DriveChooser setFileListener(FileSelectedListener fileListener) {
        this.fileListener = fileListener;
        return this;
    }

    public DriveChooser (Activity activity) {
        this.activity = activity;
        dialog = new Dialog(activity);
        list = new ListView(activity);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Clicks are resolved by name alone, so two entries with the same name behave the
            // same.
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                String fileChosen = (String) list.getItemAtPosition(which);
                if (fileChosen.equals(PARENT_DIR)) {
                    refresh(rootFolderID);
                } else {
                    getChosenFile(fileChosen);
                }
            }
        });

        dialog.setContentView(list);

        // Stretches the dialog window to fill the screen.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(MainActivity.getAppContext());
        // Without a signed-in Google account the helper is never created and no query runs, so the
        // dialog gets no entries.
        if (googleAccount == null) {
            Toast.makeText(MainActivity.getAppContext(), R.string.toast_drivebackup_not_possible, Toast.LENGTH_LONG).show();
            dialog.cancel();
        } else {
            mDriveServiceHelper = new DriveServiceHelper(DriveServiceHelper.getGoogleDriveService(MainActivity.getAppContext(), googleAccount, "Verbrauchsrechner"));


            // The search result arrives later on the task's listener; until then the list is
            // empty.
            mDriveServiceHelper.searchFolder("Verbrauchsrechner")
                    .addOnSuccessListener(new OnSuccessListener<List<GoogleDriveFileHolder>>() {
                        @Override
                        public void onSuccess(List<GoogleDriveFileHolder> googleDriveFileHolderList) {

                            if (googleDriveFileHolderList.size() > 0) {
                                for (int i = 0; i < googleDriveFileHolderList.size(); i++) {
                                    // Only an exact name match counts. Each match sets
                                    // rootFolderID and starts its own listing, so with several
                                    // matches the last one in the list ends up as the root. With
                                    // results but no exact match, nothing is listed and the dialog
                                    // stays open.
                                    if (googleDriveFileHolderList.get(i).getName().equals("Verbrauchsrechner")) {
                                        rootFolderID = googleDriveFileHolderList.get(i).getId();
                                        refresh(googleDriveFileHolderList.get(i).getId());
                                    }
                                }
                            } else {
                                Toast.makeText(MainActivity.getAppContext(), R.string.text_no_folder_found, Toast.LENGTH_LONG).show();
                                dialog.cancel();
                            }
                        }
                    });

        }


    }

    public void showDialog() {
        dialog.show();
    }

    /**
     * Lists the content of a Drive folder in the ListView, folders first, then files.
     * Should be called any time the folder needs to be refreshed (folder changed, etc.)
     * @param folderID The Drive ID of the folder to display.
     */
    private void refresh(final String folderID) {

        mDriveServiceHelper.queryFiles(folderID)
                .addOnSuccessListener(new OnSuccessListener<List<GoogleDriveFileHolder>>() {
                    @Override
                    public void onSuccess(List<GoogleDriveFileHolder> googleDriveFileHolderList) {

                        Log.d("Constraints", "Drive: " + new Gson().toJson(googleDriveFileHolderList));

                        // fileList has one slot per query result. For a subfolder, an extra slot 0
                        // holds PARENT_DIR and counter starts after it. At the root the listing
                        // offers no way up.
                        int counter = 1;
                        if (folderID.equals(rootFolderID)) {
                            counter = 0;
                            fileList = new String[googleDriveFileHolderList.size()];
                        } else {
                            fileList = new String[googleDriveFileHolderList.size() + 1];
                            fileList[0] = PARENT_DIR;
                            counter = 1;
                        }
                        // Two passes put folders before files while keeping the query order within
                        // each group. Example in a subfolder with results [data.db, Archive
                        // (folder)]: fileList becomes ["..", "Archive", "data.db"]. Drive folders
                        // carry a MIME type containing "folder", which this check relies on.
                        for (int i = 0; i < googleDriveFileHolderList.size(); i++) {
                            if (googleDriveFileHolderList.get(i).getMimeType().contains("folder")) {
                                fileList[counter] = googleDriveFileHolderList.get(i).getName();
                                counter++;
                            }
                        }
                        for (int i = 0; i < googleDriveFileHolderList.size(); i++) {
                            if (!googleDriveFileHolderList.get(i).getMimeType().contains("folder")) {
                                fileList[counter] = googleDriveFileHolderList.get(i).getName();
                                counter++;
                            }
                        }
                        dialog.setTitle("Test");
                        // The anonymous adapter keeps each name on a single line.
                        ArrayAdapter<String> listViewAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, fileList) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View view = super.getView(position, convertView, parent);
                                TextView textView = (TextView) view;
                                textView.setSingleLine(true);
                                return view;
                            }
                        };

                        // Setting a new adapter replaces the whole previous listing.
                        list.setAdapter(listViewAdapter);
                    }

                });

    }

    /**
     * Treats the chosen name as a folder first: if the folder search by that name returns
     * anything, each result with exactly that name is listed. Only an empty folder result leads to
     * a search for an SQLite file of that name, and a folder result with no exact match does
     * nothing.
     */
    private void getChosenFile(final String fileChosen) {

        mDriveServiceHelper.searchFolder(fileChosen)
                .addOnSuccessListener(new OnSuccessListener<List<GoogleDriveFileHolder>>() {
                    @Override
                    public void onSuccess(List<GoogleDriveFileHolder> googleDriveFileHolderList) {
                        if (googleDriveFileHolderList.size() > 0) {
                            for (int i = 0; i < googleDriveFileHolderList.size(); i++) {
                                if (googleDriveFileHolderList.get(i).getName().equals(fileChosen)) {
                                    refresh(googleDriveFileHolderList.get(i).getId());
                                }
                            }
                        } else {

                            // The file search is narrowed to the application/x-sqlite3 MIME type.
                            mDriveServiceHelper.searchFile(fileChosen, "application/x-sqlite3")
                                    .addOnSuccessListener(new OnSuccessListener<List<GoogleDriveFileHolder>>() {
                                        @Override
                                        public void onSuccess(List<GoogleDriveFileHolder> googleDriveFileHolderList) {
                                            // The first matching file is the one downloaded. An
                                            // entry that is no SQLite file cannot be imported.
                                            if (googleDriveFileHolderList.isEmpty()) {
                                                Toast.makeText(MainActivity.getAppContext(), R.string.toast_import_failed, Toast.LENGTH_LONG).show();
                                                return;
                                            }
                                            String backupFileID = googleDriveFileHolderList.get(0).getId();
                                            File directory = MainActivity.getAppContext().getFilesDir();
                                            // The download lands in the app's internal files
                                            // directory under the chosen name; the leading slash
                                            // in the child path still resolves inside that
                                            // directory.
                                            final File downloadedFile = new File(directory, "/" + fileChosen);
                                            Log.d("Drive", directory.getAbsolutePath());

                                            mDriveServiceHelper
                                                    .downloadFile(downloadedFile, backupFileID)
                                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                        @Override
                                                        public void onSuccess(Void aVoid) {
                                                            if (fileListener != null) {
                                                                fileListener.fileSelected(downloadedFile);
                                                                Log.d("Drive", downloadedFile.getAbsolutePath());
                                                            }
                                                            dialog.dismiss();
                                                        }
                                                    })
                                                    .addOnFailureListener(new OnFailureListener() {
                                                        @Override
                                                        public void onFailure(Exception e) {
                                                            // A failed download is logged and reported, and the
                                                            // listener is not called.
                                                            Log.d("Constraints", "Drive onFailure: " + e.getMessage());
                                                            Toast.makeText(MainActivity.getAppContext(), R.string.toast_import_failed, Toast.LENGTH_LONG).show();
                                                        }
                                                    });
                                        }
                                    });

                            // This runs right after the file search starts, so the dialog closes
                            // at once while the search and download continue. The later dismiss
                            // and any failure toast happen after it is already closed.
                            dialog.cancel();

                        }
                    }
                });
    }

}
