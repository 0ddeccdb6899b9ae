/*
 * Exposes the node tree held by SchoolFiles to the system document picker. Roots are top-level
 * nodes that are not trashed, and every query builds a MatrixCursor from the JSON node list.
 * Create, rename, delete and move are passed to SchoolFiles as metadata actions. Reads copy the
 * content into a cache file. Writes go through an edit session that is finished and synced on a
 * background thread once the descriptor closes. Every failure reaches the caller as a
 * FileNotFoundException built by missing().
 */
package za.co.cyririx.submissions;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolDocumentsProvider extends DocumentsProvider {
    /**
     * Default document projection, used when the caller passes a null projection.
     */
    static final String[] DOC = {DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_FLAGS, DocumentsContract.Document.COLUMN_LAST_MODIFIED};
    SchoolFiles files;

    @Override public boolean onCreate() { files = SchoolFiles.get(getContext()); return true; }
    @Override public Cursor queryRoots(String[] projection) {
        MatrixCursor c=new MatrixCursor(projection!=null?projection:new String[]{DocumentsContract.Root.COLUMN_ROOT_ID,DocumentsContract.Root.COLUMN_DOCUMENT_ID,DocumentsContract.Root.COLUMN_TITLE,DocumentsContract.Root.COLUMN_FLAGS,DocumentsContract.Root.COLUMN_MIME_TYPES});
        // Only nodes with an empty parentId that are not trashed become roots. Each requested
        // column is filled by name, and unknown columns get null. Any JSON error is swallowed, so
        // the cursor returns whatever rows were built before it.
        if(ready())try{JSONArray a=files.nodes();for(int i=0;i<a.length();i++){JSONObject o=a.getJSONObject(i);if(!o.optString("parentId").isEmpty()||o.optBoolean("trashed"))continue;MatrixCursor.RowBuilder r=c.newRow();String[]cols=c.getColumnNames();for(String col:cols){Object v=col.equals(DocumentsContract.Root.COLUMN_ROOT_ID)||col.equals(DocumentsContract.Document.COLUMN_DOCUMENT_ID)?o.getString("id"):col.equals(DocumentsContract.Root.COLUMN_TITLE)?"Manzo · "+o.getString("name"):col.equals(DocumentsContract.Root.COLUMN_FLAGS)?(DocumentsContract.Root.FLAG_SUPPORTS_IS_CHILD|DocumentsContract.Root.FLAG_SUPPORTS_CREATE):col.equals(DocumentsContract.Root.COLUMN_MIME_TYPES)?"*/*":null;r.add(col,v);}}}catch(Exception ignored){}
        return c; }
    /**
     * Walks up the parentId links. A node is hidden if it or any ancestor is trashed, or if an id
     * repeats; the seen set ends a cycle instead of looping forever. Reaching a node with an empty
     * parentId means the node is visible.
     */
    boolean visible(JSONObject o)throws Exception{java.util.Set<String>seen=new java.util.HashSet<>();JSONObject cur=o;while(cur!=null){if(cur.optBoolean("trashed")||!seen.add(cur.getString("id")))return false;String p=cur.optString("parentId");cur=p.isEmpty()?null:files.node(p);}return true;}
    /**
     * Nodes with no systemKind start with rename, delete and move. Folders whose systemKind is not
     * teacher, year or archive may also create children, and files may be copied. If teacherId
     * differs from the actor id in files.boot, all modifying flags are stripped, so another
     * teacher's file keeps only copy. A missing mime falls back to application/octet-stream.
     */
    void add(MatrixCursor c,JSONObject o)throws Exception{if(!visible(o))return;boolean folder=o.getString("kind").equals("folder");String kind=o.optString("systemKind");int flags=kind.isEmpty()?DocumentsContract.Document.FLAG_SUPPORTS_RENAME|DocumentsContract.Document.FLAG_SUPPORTS_DELETE|DocumentsContract.Document.FLAG_SUPPORTS_MOVE:0;if(folder&&!Arrays.asList("teacher","year","archive").contains(kind))flags|=DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE;if(!folder)flags|=DocumentsContract.Document.FLAG_SUPPORTS_COPY;if(o.getInt("teacherId")==files.boot.getJSONObject("actor").getInt("id")){if(!folder)flags|=DocumentsContract.Document.FLAG_SUPPORTS_WRITE;}else flags&=~(DocumentsContract.Document.FLAG_SUPPORTS_WRITE|DocumentsContract.Document.FLAG_SUPPORTS_RENAME|DocumentsContract.Document.FLAG_SUPPORTS_DELETE|DocumentsContract.Document.FLAG_SUPPORTS_MOVE|DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE);MatrixCursor.RowBuilder r=c.newRow();for(String col:c.getColumnNames())r.add(col,col.equals(DocumentsContract.Document.COLUMN_DOCUMENT_ID)?o.getString("id"):col.equals(DocumentsContract.Document.COLUMN_DISPLAY_NAME)?o.getString("name"):col.equals(DocumentsContract.Document.COLUMN_MIME_TYPE)?(folder?DocumentsContract.Document.MIME_TYPE_DIR:o.optString("mime","application/octet-stream")):col.equals(DocumentsContract.Document.COLUMN_SIZE)?(Object)o.optLong("size"):col.equals(DocumentsContract.Document.COLUMN_FLAGS)?(Object)flags:col.equals(DocumentsContract.Document.COLUMN_LAST_MODIFIED)?(Object)o.optLong("editedAt"):null);}
    @Override public Cursor queryDocument(String id,String[] p)throws FileNotFoundException{if(!ready())throw new FileNotFoundException("Unlock Manzo Submissions first");MatrixCursor c=new MatrixCursor(p!=null?p:DOC);try{add(c,files.node(id));return c;}catch(Exception e){throw missing(e);}}
    /**
     * Calling files.node(parent) first makes an unknown parent fail before any listing. Children
     * are sorted case-insensitively by name using Locale.ROOT, and add() drops trashed ones. The
     * notification URI uses the package name plus ".documents" as its authority.
     */
    @Override public Cursor queryChildDocuments(String parent,String[] p,String s)throws FileNotFoundException{if(!ready())throw new FileNotFoundException("Unlock Manzo Submissions first");MatrixCursor c=new MatrixCursor(p!=null?p:DOC);try{files.node(parent);JSONArray a=files.nodes();java.util.ArrayList<JSONObject> children=new java.util.ArrayList<>();for(int i=0;i<a.length();i++)if(a.getJSONObject(i).optString("parentId").equals(parent))children.add(a.getJSONObject(i));children.sort(java.util.Comparator.comparing(x->x.optString("name").toLowerCase(java.util.Locale.ROOT)));for(JSONObject o:children)add(c,o);c.setNotificationUri(getContext().getContentResolver(),DocumentsContract.buildChildDocumentsUri(getContext().getPackageName()+".documents",parent));return c;}catch(Exception e){throw missing(e);}}
    /**
     * Write modes open the session file, and a "t" in the mode asks beginEdit to truncate. The
     * close listener runs on the main looper and starts a thread that syncs only when finishEdit
     * returns true; an exception there sets the status message instead. For reads, the bytes go
     * into a temp file that is opened read-only and then deleted, also when writing it fails; the
     * open descriptor can still read it.
     */
    @Override public ParcelFileDescriptor openDocument(String id,String mode,CancellationSignal sig)throws FileNotFoundException{if(!ready())throw new FileNotFoundException("Unlock Manzo Submissions first");try{if(!visible(files.node(id)))throw new Exception("Deleted document");if(mode.contains("w")){SchoolFiles.EditSession session=files.beginEdit(id,mode.contains("t"));return ParcelFileDescriptor.open(session.file,ParcelFileDescriptor.parseMode(mode),new Handler(Looper.getMainLooper()),error->new Thread(()->{try{if(files.finishEdit(session,error))files.sync();}catch(Exception ignored){files.status="An interrupted edit is safely retained in Recovered drafts.";}},"SubmissionsSave").start());}File f=File.createTempFile("read-",".tmp",getContext().getCacheDir());try{try(FileOutputStream os=new FileOutputStream(f)){os.write(files.content(id,0));}return ParcelFileDescriptor.open(f,ParcelFileDescriptor.MODE_READ_ONLY);}finally{f.delete();}}catch(Exception e){throw missing(e);}}
    /**
     * A MIME_TYPE_DIR request becomes a mkdir metadata action; any other type creates an empty
     * file.
     */
    @Override public String createDocument(String parent,String mime,String name)throws FileNotFoundException{if(!ready())throw new FileNotFoundException();try{JSONObject o=DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)?files.metadata("mkdir",parent,SchoolFiles.obj("name",name)):files.createEmpty(parent,name);return o.getString("id");}catch(Exception e){throw missing(e);}}
    @Override public String renameDocument(String id,String name)throws FileNotFoundException{try{return files.metadata("rename",id,SchoolFiles.obj("name",name)).getString("id");}catch(Exception e){throw missing(e);}}
    @Override public void deleteDocument(String id)throws FileNotFoundException{try{files.metadata("trash",id,new JSONObject());}catch(Exception e){throw missing(e);}}
    /**
     * The source id is not used; only the new parentId is sent.
     */
    @Override public String moveDocument(String id,String src,String dst)throws FileNotFoundException{try{return files.metadata("move",id,SchoolFiles.obj("parentId",dst)).getString("id");}catch(Exception e){throw missing(e);}}
    /**
     * Copies the bytes into a new file named "Copy of " plus the original name under dst, and
     * returns the string from saveFile as the new document id.
     */
    @Override public String copyDocument(String id,String dst)throws FileNotFoundException{try{JSONObject o=files.node(id);return files.saveFile(dst,"Copy of "+o.getString("name"),files.content(id,0),"");}catch(Exception e){throw missing(e);}}
    /**
     * Returns true when parent appears anywhere up the ancestor chain, not only as the direct
     * parent. The seen set stops cycles, and any error yields false.
     */
    @Override public boolean isChildDocument(String parent,String id){if(!ready())return false;try{JSONObject o=files.node(id);java.util.Set<String>seen=new java.util.HashSet<>();while(o!=null&&seen.add(o.getString("id"))){if(o.optString("parentId").equals(parent))return true;String p=o.optString("parentId");o=p.isEmpty()?null:files.node(p);}}catch(Exception ignored){}return false;}
    /**
     * Keeps only the message, so every kind of failure reaches the framework as a
     * FileNotFoundException.
     */
    FileNotFoundException missing(Exception e){return new FileNotFoundException(e.getMessage());}
    boolean ready(){return false;}
}
