package documents;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * A local file or folder, given as a file:// path or as a document tree Uri.
 */
public class DocumentItem {
    private final Context context;
    private final DocumentFile file;

    private DocumentItem(Context context, DocumentFile file) {
        this.context = context;
        this.file = file;
    }

    public static DocumentItem fromUri(Context context, Uri uri) {
        // Any scheme other than file, such as content, is treated as a tree Uri.
        return new DocumentItem(context, ContentResolver.SCHEME_FILE.equals(uri.getScheme())
                ? DocumentFile.fromFile(new File(uri.getPath())) : DocumentFile.fromTreeUri(context, uri));
    }

    public String getName() { return file.getName(); }

    public boolean isDirectory() { return file.isDirectory(); }

    public ArrayList<DocumentItem> listFiles() {
        ArrayList<DocumentItem> items = new ArrayList<DocumentItem>();
        for (DocumentFile child : file.listFiles()) {
            items.add(new DocumentItem(context, child));
        }
        return items;
    }

    public InputStream openInputStream() throws FileNotFoundException {
        return context.getContentResolver().openInputStream(file.getUri());
    }
}
