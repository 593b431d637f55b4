/*
 * Plays the backup app's side against the app's backup provider at APP. The constructor registers
 * HostProvider under HOST and installs a package for HOST with its own signature in the shadow
 * package manager. backup and restore each set running, send a start call, move every file through
 * the app's provider, send a done call and then clear running. As a result, an authorization query
 * that HostProvider receives answers 1 only during a transfer and 0 outside it.
 */
package com.syneza.veltetra;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Example of the external backup app's part (the host, not on this machine): its provider answers
 * MyBackupPro's authorization query, and it backs up and restores the app's files through
 * MyBackupPro. The host authorizes requests only while it runs a backup or restore. As on a phone, it
 * is its own package, signed with its maker's certificate, not the app's.
 */
public class BackupHostExample {
    /**
     * Base URI of the app's provider; each request appends a path, and file requests end in "/"
     * plus VERSION.
     */
    static final String APP = "content://com.syneza.veltetra.MyBackupPro/";
    static final int VERSION = 5;
    static final String HOST = "com.rerware.android.MyBackupPro";

    /** The host's own provider: MyBackupAuth/<version> answers 1 (authorized) or 0. */
    public static class HostProvider extends ContentProvider {
        boolean running;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only the authorization path gets a cursor; any other first path segment gets null.
            if (!"MyBackupAuth".equals(uri.getPathSegments().get(0)))
                return null;
            MatrixCursor c = new MatrixCursor(new String[]{"AUTHORIZED"});
            // A single row with a single AUTHORIZED column, holding 1 while running is set and 0
            // otherwise.
            c.addRow(new Object[]{running ? 1 : 0});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private final ContentResolver resolver;
    final HostProvider host;

    public BackupHostExample(ContentResolver resolver) {
        this.resolver = resolver;
        // Registering under HOST makes queries to that authority reach this provider instance,
        // whose running flag backup and restore switch.
        host = Robolectric.setupContentProvider(HostProvider.class, HOST);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        ProviderInfo provider = new ProviderInfo();
        // The package name and the provider authority are both HOST, so a lookup of the authority
        // leads to this package.
        info.packageName = provider.packageName = provider.authority = HOST;
        info.providers = new ProviderInfo[]{provider};
        info.signatures = new Signature[]{new Signature("02")};
        packages.installPackage(info);
    }

    /**
     * Control calls are plain queries whose cursor is only closed, never read. A null result is
     * allowed.
     */
    private void call(String path) {
        Cursor c = resolver.query(Uri.parse(APP + path), null, null, null, null);
        if (c != null)
            c.close();
    }

    /** Reads every file that MyBackupPro lists (file0, file1...). */
    public List<byte[]> backup() throws IOException {
        // running goes true before the start call and back to false only after the done call, so
        // the whole exchange happens while the host answers 1.
        host.running = true;
        call("MyBackupBackupStarted");
        List<byte[]> files = new ArrayList<>();
        Cursor names = resolver.query(Uri.parse(APP + "MyBackupQuery"), null, null, null, null);
        // The first column of each row is a file name, requested as "get" plus that name plus
        // "/5". For example, file0 becomes getfile0/5.
        while (names.moveToNext()) {
            try (InputStream in = resolver.openInputStream(Uri.parse(APP + "get" + names.getString(0) + "/" + VERSION))) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies in 4096-byte chunks until read returns 0 or -1.
                for (int n; (n = in.read(buffer)) > 0; )
                    bytes.write(buffer, 0, n);
                // Files are kept in listing order, the order restore writes them back in.
                files.add(bytes.toByteArray());
            }
        }
        names.close();
        call("MyBackupBackupDone");
        host.running = false;
        return files;
    }

    /** Writes the files back in the same order. */
    public void restore(List<byte[]> files) throws IOException {
        host.running = true;
        call("MyBackupRestoreStarted");
        for (int i = 0; i < files.size(); i++) {
            // The i-th byte array goes to putfile plus i plus "/5", so the first goes to
            // putfile0/5, matching the file0 name from the listing.
            try (OutputStream out = resolver.openOutputStream(Uri.parse(APP + "putfile" + i + "/" + VERSION))) {
                out.write(files.get(i));
            }
        }
        call("MyBackupRestoreDone");
        host.running = false;
    }
}
