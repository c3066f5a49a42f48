// Stand-in for the Huawei Drive service behind the Drive SDK stand-in
// (com.huawei.cloud.services.drive.Drive): each account's drive is a local folder. Every entry
// (file or folder) is <id>.properties (name, mime type, parent, recycled, times, app settings)
// plus, for files, <id>.data (the content). The folder is the system property hms.drive.dir, or
// hms-drive under the app's files dir.
package standin;

import com.huawei.cloud.base.http.HttpResponseException;
import com.huawei.cloud.base.util.DateTime;
import com.huawei.cloud.services.drive.model.File;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public final class HuaweiDriveFolder {

    public static final String ROOT = "root";
    public static final String FOLDER_MIME = "application/vnd.huawei-apps.folder";
    private static final String APP_SETTING = "appSettings.";

    private final java.io.File dir;

    public HuaweiDriveFolder(java.io.File baseDir, String unionId) {
        try {
            this.dir = new java.io.File(baseDir, URLEncoder.encode(unionId, "UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** hms.drive.dir, else hms-drive in the given files dir, else in the temp dir. */
    public static java.io.File baseDir(java.io.File filesDir) {
        String set = System.getProperty("hms.drive.dir");
        if (set != null && !set.isEmpty()) {
            return new java.io.File(set);
        }
        return new java.io.File(filesDir != null ? filesDir : new java.io.File(System.getProperty("java.io.tmpdir")), "hms-drive");
    }

    /** The entries whose parent is parentId, named name if name is not null, recycled ones too. */
    public synchronized List<File> children(String parentId, String name) throws IOException {
        List<File> found = new ArrayList<>();
        java.io.File[] metas = dir.listFiles((d, n) -> n.endsWith(".properties"));
        if (metas == null) {
            return found;
        }
        for (java.io.File meta : metas) {
            File file = read(meta.getName().substring(0, meta.getName().length() - ".properties".length()));
            if (file != null && file.getParentFolder().contains(parentId)
                    && (name == null || name.equals(file.getFileName()))) {
                found.add(file);
            }
        }
        found.sort((a, b) -> a.getFileName().compareTo(b.getFileName()));
        return found;
    }

    public synchronized File get(String id) throws IOException {
        File file = read(id);
        if (file == null) {
            throw new HttpResponseException(404, "FILE_NOT_FOUND: " + id);
        }
        return file;
    }

    /** A new entry from the given metadata, with the content of {@code content} for files. */
    public synchronized File create(File meta, java.io.File content, String contentType) throws IOException {
        if (meta.getFileName() == null || meta.getFileName().isEmpty()) {
            throw new HttpResponseException(400, "INVALID_PARAM: fileName");
        }
        String parent = parentOf(meta);
        checkFolder(parent);
        checkNameFree(parent, meta.getFileName(), null);
        String mime = meta.getMimeType();
        if (mime == null) {
            mime = contentType != null ? contentType : guessMime(meta.getFileName());
        }
        Properties p = new Properties();
        String id = UUID.randomUUID().toString().replace("-", "");
        long now = System.currentTimeMillis();
        p.setProperty("fileName", meta.getFileName());
        p.setProperty("mimeType", mime);
        p.setProperty("parentFolder", parent);
        p.setProperty("recycled", String.valueOf(Boolean.TRUE.equals(meta.getRecycled())));
        p.setProperty("createdTime", String.valueOf(now));
        p.setProperty("editedTime", String.valueOf(meta.getEditedTime() != null ? meta.getEditedTime().getValue() : now));
        putAppSettings(p, meta.getAppSettings());
        dir.mkdirs();
        if (!FOLDER_MIME.equals(mime)) {
            java.io.File data = data(id);
            if (content != null) {
                Files.copy(content.toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.write(data.toPath(), new byte[0]);
            }
        }
        write(id, p);
        return read(id);
    }

    /** Changes the fields set in {@code meta}; replaces the content when {@code content} is given. */
    public synchronized File update(String id, File meta, java.io.File content) throws IOException {
        get(id);
        Properties p = load(id);
        boolean recycled = Boolean.parseBoolean(p.getProperty("recycled"));
        if (meta.getRecycled() != null) {
            recycled = meta.getRecycled();
        }
        if (content != null && recycled) {
            throw new HttpResponseException(400, "File or folder is in recycle bin");
        }
        String name = meta.getFileName() != null ? meta.getFileName() : p.getProperty("fileName");
        String parent = meta.getParentFolder() != null && !meta.getParentFolder().isEmpty()
                ? meta.getParentFolder().get(0) : p.getProperty("parentFolder");
        if (!parent.equals(p.getProperty("parentFolder"))) {
            checkFolder(parent);
            if (parent.equals(id) || isBelow(parent, id)) {
                throw new HttpResponseException(400, "INVALID_PARAM: a folder cannot move into itself");
            }
        }
        if (!recycled) {
            checkNameFree(parent, name, id);
        }
        p.setProperty("fileName", name);
        p.setProperty("parentFolder", parent);
        p.setProperty("recycled", String.valueOf(recycled));
        if (meta.getMimeType() != null) {
            p.setProperty("mimeType", meta.getMimeType());
        }
        putAppSettings(p, meta.getAppSettings());
        long edited = meta.getEditedTime() != null ? meta.getEditedTime().getValue() : System.currentTimeMillis();
        p.setProperty("editedTime", String.valueOf(edited));
        if (content != null) {
            if (FOLDER_MIME.equals(p.getProperty("mimeType"))) {
                throw new HttpResponseException(400, "INVALID_PARAM: a folder has no content");
            }
            Files.copy(content.toPath(), data(id).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        write(id, p);
        return read(id);
    }

    /** A copy of a file, with the name, parent and edited time set in {@code meta}. */
    public synchronized File copy(String id, File meta) throws IOException {
        File source = get(id);
        if (FOLDER_MIME.equals(source.getMimeType())) {
            throw new HttpResponseException(400, "INVALID_PARAM: only files are copied");
        }
        File copy = new File()
                .setFileName(meta.getFileName() != null ? meta.getFileName() : source.getFileName())
                .setParentFolder(meta.getParentFolder() != null ? meta.getParentFolder() : source.getParentFolder())
                .setMimeType(source.getMimeType())
                .setAppSettings(source.getAppSettings())
                .setEditedTime(meta.getEditedTime());
        return create(copy, data(id), null);
    }

    /** Removes the entry for good, with everything below it. */
    public synchronized void delete(String id) throws IOException {
        get(id);
        for (File child : children(id, null)) {
            delete(child.getId());
        }
        Files.deleteIfExists(data(id).toPath());
        Files.deleteIfExists(meta(id).toPath());
    }

    /** The content of a file. */
    public synchronized java.io.File content(String id) throws IOException {
        File file = get(id);
        if (FOLDER_MIME.equals(file.getMimeType())) {
            throw new HttpResponseException(400, "INVALID_PARAM: a folder has no content");
        }
        return data(id);
    }

    private String parentOf(File meta) {
        List<String> parents = meta.getParentFolder();
        return parents == null || parents.isEmpty() ? ROOT : parents.get(0);
    }

    private void checkFolder(String id) throws IOException {
        if (ROOT.equals(id)) {
            return;
        }
        File folder = read(id);
        if (folder == null || !FOLDER_MIME.equals(folder.getMimeType())) {
            throw new HttpResponseException(404, "PARENT_NOT_FOUND: " + id);
        }
    }

    private void checkNameFree(String parent, String name, String self) throws IOException {
        for (File other : children(parent, name)) {
            if (!other.getId().equals(self) && !Boolean.TRUE.equals(other.getRecycled())) {
                throw new HttpResponseException(409, "SAME_FILENAME_NOT_ALLOWED: " + name);
            }
        }
    }

    private boolean isBelow(String id, String ancestor) throws IOException {
        String at = id;
        while (at != null && !ROOT.equals(at)) {
            File file = read(at);
            if (file == null) {
                return false;
            }
            at = file.getParentFolder().get(0);
            if (ancestor.equals(at)) {
                return true;
            }
        }
        return false;
    }

    private static String guessMime(String name) {
        String mime = URLConnection.guessContentTypeFromName(name);
        return mime != null ? mime : "application/octet-stream";
    }

    private static void putAppSettings(Properties p, Map<String, String> settings) {
        if (settings == null) {
            return;
        }
        p.stringPropertyNames().stream().filter(k -> k.startsWith(APP_SETTING)).forEach(p::remove);
        settings.forEach((k, v) -> p.setProperty(APP_SETTING + k, v));
    }

    private java.io.File meta(String id) {
        return new java.io.File(dir, id + ".properties");
    }

    private java.io.File data(String id) {
        return new java.io.File(dir, id + ".data");
    }

    private Properties load(String id) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(meta(id))) {
            p.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return p;
    }

    private void write(String id, Properties p) throws IOException {
        java.io.File tmp = new java.io.File(dir, id + ".properties.tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            p.store(new java.io.OutputStreamWriter(out, StandardCharsets.UTF_8), null);
        }
        Files.move(tmp.toPath(), meta(id).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private File read(String id) throws IOException {
        if (id == null || !id.matches("[0-9a-f]{32}") || !meta(id).isFile()) {
            return null;
        }
        Properties p = load(id);
        Map<String, String> settings = new HashMap<>();
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith(APP_SETTING)) {
                settings.put(key.substring(APP_SETTING.length()), p.getProperty(key));
            }
        }
        String mime = p.getProperty("mimeType");
        return new File()
                .setId(id)
                .setFileName(p.getProperty("fileName"))
                .setMimeType(mime)
                .setParentFolder(new ArrayList<>(Collections.singletonList(p.getProperty("parentFolder"))))
                .setRecycled(Boolean.parseBoolean(p.getProperty("recycled")))
                .setEditedTime(new DateTime(Long.parseLong(p.getProperty("editedTime"))))
                .setAppSettings(settings)
                .setSize(FOLDER_MIME.equals(mime) ? null : data(id).length());
    }
}
