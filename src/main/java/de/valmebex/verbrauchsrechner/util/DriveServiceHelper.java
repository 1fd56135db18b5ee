/*
 * Wraps a Drive v3 client in methods that each queue one blocking request and return a Play
 * services Task. An exception inside a request fails that Task. getGoogleDriveService builds the
 * client the constructor takes. The lookups share the private list helper, and every result is
 * wrapped in a GoogleDriveFileHolder carrying the four fields FIELDS requests.
 */
package de.valmebex.verbrauchsrechner.util;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs the Drive v3 calls the app needs on one background thread, each returning a Task.
 */
public class DriveServiceHelper {
    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    private static final String FIELDS = "id, name, mimeType, modifiedTime";
    /**
     * With a single thread, requests run one at a time in the order they were submitted. A search
     * queued after an upload runs only once the upload has finished.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final Drive mDriveService;

    public DriveServiceHelper(Drive driveService) {
        mDriveService = driveService;
    }

    public static Drive getGoogleDriveService(Context context, GoogleSignInAccount account, String appName) {
        // DRIVE_FILE limits access to files this app created or opened.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(account.getAccount());
        return new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                .setApplicationName(appName)
                .build();
    }

    /**
     * Returns the first folder with this name under parentId (the root when null), created if none exists.
     */
    public Task<GoogleDriveFileHolder> createFolderIfNotExist(String name, String parentId) {
        return Tasks.call(mExecutor, () -> {
            // "root" is Drive's alias for the top folder of the user's My Drive.
            String parent = parentId == null ? "root" : parentId;
            // Trashed folders are excluded, so a same-named folder in the bin is not reused and a
            // new one is created instead.
            List<File> found = list("mimeType = '" + FOLDER_MIME_TYPE + "' and name = '" + name
                    + "' and '" + parent + "' in parents and trashed = false");
            if (!found.isEmpty()) {
                // When several folders match, the first one in the listing wins.
                return new GoogleDriveFileHolder(found.get(0));
            }
            File metadata = new File()
                    .setName(name)
                    .setMimeType(FOLDER_MIME_TYPE)
                    .setParents(Collections.singletonList(parent));
            // Without setFields, the create response would not carry all four fields that the
            // holder reads.
            return new GoogleDriveFileHolder(mDriveService.files().create(metadata).setFields(FIELDS).execute());
        });
    }

    public Task<List<GoogleDriveFileHolder>> queryFiles(String folderId) {
        // Returns direct children only, folders and files alike, with no recursion.
        return Tasks.call(mExecutor, () -> holders(list("'" + folderId + "' in parents and trashed = false")));
    }

    public Task<List<GoogleDriveFileHolder>> searchFolder(String name) {
        return searchFile(name, FOLDER_MIME_TYPE);
    }

    public Task<List<GoogleDriveFileHolder>> searchFile(String name, String mimeType) {
        // Searches everything the scope can see rather than one folder, so same-named files in
        // different folders all come back.
        return Tasks.call(mExecutor, () -> holders(list("mimeType = '" + mimeType + "' and name = '" + name + "' and trashed = false")));
    }

    public Task<GoogleDriveFileHolder> uploadFile(java.io.File localFile, String mimeType, String name, String folderId) {
        return Tasks.call(mExecutor, () -> {
            File metadata = new File()
                    .setName(name)
                    .setMimeType(mimeType)
                    .setParents(Collections.singletonList(folderId));
            // Metadata and the local file's bytes go in a single create request.
            return new GoogleDriveFileHolder(mDriveService.files()
                    .create(metadata, new FileContent(mimeType, localFile))
                    .setFields(FIELDS)
                    .execute());
        });
    }

    public Task<Void> downloadFile(java.io.File target, String fileId) {
        return Tasks.call(mExecutor, () -> {
            // The stream is closed even when the download throws. Opening it truncates the target,
            // so a failed download leaves that file partial or empty.
            try (OutputStream outputStream = new FileOutputStream(target)) {
                mDriveService.files().get(fileId).executeMediaAndDownloadTo(outputStream);
            }
            return null;
        });
    }

    public Task<Void> deleteFolderFile(String fileId) {
        return Tasks.call(mExecutor, () -> {
            // Drive v3 delete removes the item permanently and does not move it to the trash.
            mDriveService.files().delete(fileId).execute();
            return null;
        });
    }

    private List<File> list(String query) throws java.io.IOException {
        // Reads one response page and follows no page token.
        return mDriveService.files().list()
                .setQ(query)
                .setSpaces("drive")
                .setFields("files(" + FIELDS + ")")
                .execute()
                .getFiles();
    }

    private static List<GoogleDriveFileHolder> holders(List<File> files) {
        List<GoogleDriveFileHolder> result = new ArrayList<>();
        for (File file : files) {
            result.add(new GoogleDriveFileHolder(file));
        }
        return result;
    }
}
