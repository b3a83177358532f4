package com.talvivan.app.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.talvivan.lib.bean.sign.TypeFile;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Da acceso de solo lectura a los documentos descargados (files/viaDocs) a los visores externos:
 * content://talvivan.mobile.provider/&lt;idDocumento&gt;/&lt;fichero&gt;.
 */
public class FileContentProvider extends ContentProvider {

    public static String getContentProviderAuth(Context context) {
        return "content://" + context.getPackageName() + ".provider";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = fileOf(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        TypeFile typeFile = TalvivanUtils.getTypeFileByName(uri.getLastPathSegment());
        return typeFile != null ? typeFile.getMimetype() : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read only provider");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only provider");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only provider");
    }

    /**
     * The file under the documents folder that the URI's path names.
     */
    private File fileOf(Uri uri) throws FileNotFoundException {
        File file = new File(TalvivanUtils.getFilesBasePath(getContext()), uri.getPath());
        if (!file.isFile()) throw new FileNotFoundException(uri.toString());
        return file;
    }
}
