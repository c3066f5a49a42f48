// Stand-in for the Huawei Drive SDK (com.huawei.cloud.services.drive.Drive): the drive client with
// the requests the app sends (files: list, get and download, create, update, copy, delete; about).
// The drive itself is standin.HuaweiDriveFolder, one local folder per account; every request
// first checks the credential's access token with standin.HuaweiAccounts (asking the credential
// for a fresh token once when it is refused), and a refused request throws HttpResponseException.
package com.huawei.cloud.services.drive;

import android.content.Context;

import com.huawei.cloud.base.auth.DriveCredential;
import com.huawei.cloud.base.http.FileContent;
import com.huawei.cloud.base.http.HttpResponseException;
import com.huawei.cloud.base.media.MediaHttpDownloader;
import com.huawei.cloud.base.media.MediaHttpUploader;
import com.huawei.cloud.services.drive.model.File;
import com.huawei.cloud.services.drive.model.FileList;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.HuaweiAccounts;
import standin.HuaweiDriveFolder;

public class Drive {

    /** The query forms the drive answers: "'<id>' in parentFolder [and fileName = '<name>']". */
    private static final Pattern QUERY = Pattern.compile("'([^']+)' in parentFolder(?: and fileName = '(.*)')?");

    private final DriveCredential credential;
    private final java.io.File baseDir;

    private Drive(DriveCredential credential, Context context) {
        this.credential = credential;
        this.baseDir = HuaweiDriveFolder.baseDir(context != null ? context.getFilesDir() : null);
    }

    public Files files() {
        return new Files();
    }

    public About about() {
        return new About();
    }

    /** The account's drive, once its access token is accepted. */
    private HuaweiDriveFolder folder() throws IOException {
        if (credential == null || credential.getUnionId() == null) {
            throw new HttpResponseException(401, "UNAUTHORIZED: not signed in");
        }
        String unionId = credential.getUnionId();
        if (!HuaweiAccounts.isValid(unionId, credential.getAccessToken())
                && !HuaweiAccounts.isValid(unionId, credential.refreshToken())) {
            throw new HttpResponseException(401, "UNAUTHORIZED: access token refused");
        }
        return new HuaweiDriveFolder(baseDir, unionId);
    }

    public static class Builder {
        private final DriveCredential credential;
        private final Context context;

        public Builder(DriveCredential credential, Context context) {
            this.credential = credential;
            this.context = context;
        }

        public Drive build() {
            return new Drive(credential, context);
        }
    }

    public class Files {

        public List list() {
            return new List();
        }

        public Get get(String fileId) {
            return new Get(fileId);
        }

        public Create create(File metadata) {
            return new Create(metadata, null);
        }

        public Create create(File metadata, FileContent content) {
            return new Create(metadata, content);
        }

        public Update update(String fileId, File metadata) {
            return new Update(fileId, metadata, null);
        }

        public Update update(String fileId, File metadata, FileContent content) {
            return new Update(fileId, metadata, content);
        }

        public Copy copy(String fileId, File metadata) {
            return new Copy(fileId, metadata);
        }

        public Delete delete(String fileId) {
            return new Delete(fileId);
        }

        public class List {
            private String queryParam;
            private String orderBy;
            private Integer pageSize;
            /**
             * Like the fields of the other requests here, this value is stored but never read, so
             * every request returns the full metadata. The Drive service, by contrast, returns
             * only the fields that this names.
             */
            private String fields;
            private String cursor;

            public List setQueryParam(String queryParam) {
                this.queryParam = queryParam;
                return this;
            }

            public List setOrderBy(String orderBy) {
                this.orderBy = orderBy;
                return this;
            }

            public List setPageSize(Integer pageSize) {
                this.pageSize = pageSize;
                return this;
            }

            public List setFields(String fields) {
                this.fields = fields;
                return this;
            }

            public String getCursor() {
                return cursor;
            }

            public List setCursor(String cursor) {
                this.cursor = cursor;
                return this;
            }

            /** One page, sorted by file name; the cursor is the index of the page's first entry. */
            public FileList execute() throws IOException {
                HuaweiDriveFolder drive = folder();
                Matcher m = QUERY.matcher(queryParam == null ? "'root' in parentFolder" : queryParam.trim());
                if (!m.matches()) {
                    throw new HttpResponseException(400, "INVALID_PARAM: queryParam " + queryParam);
                }
                if (orderBy != null && !orderBy.startsWith("fileName")) {
                    throw new HttpResponseException(400, "INVALID_PARAM: orderBy " + orderBy);
                }
                java.util.List<File> all = drive.children(m.group(1), m.group(2));
                int size = pageSize == null || pageSize <= 0 ? 100 : pageSize;
                int from;
                try {
                    from = cursor == null || cursor.isEmpty() ? 0 : Integer.parseInt(cursor);
                } catch (NumberFormatException e) {
                    throw new HttpResponseException(400, "INVALID_PARAM: cursor " + cursor);
                }
                int to = Math.min(all.size(), from + size);
                FileList page = new FileList().setFiles(new ArrayList<>(all.subList(Math.min(from, to), to)));
                return page.setNextCursor(to < all.size() ? String.valueOf(to) : null);
            }
        }

        public class Get {
            private final String fileId;
            private String fields;
            private final MediaHttpDownloader downloader = new MediaHttpDownloader();

            Get(String fileId) {
                this.fileId = fileId;
            }

            public Get setFields(String fields) {
                this.fields = fields;
                return this;
            }

            public File execute() throws IOException {
                return folder().get(fileId);
            }

            public MediaHttpDownloader getMediaHttpDownloader() {
                return downloader;
            }

            /** Writes the file's content (the downloader's range) to {@code out}. */
            public void executeContentAndDownloadTo(OutputStream out) throws IOException {
                downloader.download(folder().content(fileId), out);
            }
        }

        public class Create {
            private final File metadata;
            private final FileContent content;
            private String fields;
            private final MediaHttpUploader uploader = new MediaHttpUploader();

            Create(File metadata, FileContent content) {
                this.metadata = metadata;
                this.content = content;
            }

            public Create setFields(String fields) {
                this.fields = fields;
                return this;
            }

            public MediaHttpUploader getMediaHttpUploader() {
                return uploader;
            }

            public File execute() throws IOException {
                return folder().create(metadata,
                        content == null ? null : content.getFile(),
                        content == null ? null : content.getType());
            }
        }

        public class Update {
            private final String fileId;
            private final File metadata;
            private final FileContent content;
            private String fields;
            private final MediaHttpUploader uploader = new MediaHttpUploader();

            Update(String fileId, File metadata, FileContent content) {
                this.fileId = fileId;
                this.metadata = metadata;
                this.content = content;
            }

            public Update setFields(String fields) {
                this.fields = fields;
                return this;
            }

            public MediaHttpUploader getMediaHttpUploader() {
                return uploader;
            }

            public File execute() throws IOException {
                return folder().update(fileId, metadata, content == null ? null : content.getFile());
            }
        }

        public class Copy {
            private final String fileId;
            private final File metadata;
            private String fields;

            Copy(String fileId, File metadata) {
                this.fileId = fileId;
                this.metadata = metadata;
            }

            public Copy setFields(String fields) {
                this.fields = fields;
                return this;
            }

            public File execute() throws IOException {
                return folder().copy(fileId, metadata);
            }
        }

        public class Delete {
            private final String fileId;

            Delete(String fileId) {
                this.fileId = fileId;
            }

            public Void execute() throws IOException {
                folder().delete(fileId);
                return null;
            }
        }
    }

    public class About {

        public Get get() {
            return new Get();
        }

        public class Get {
            private String fields;

            public Get setFields(String fields) {
                this.fields = fields;
                return this;
            }

            /** The account's drive; no client update is announced. */
            public com.huawei.cloud.services.drive.model.About execute() throws IOException {
                folder();
                return new com.huawei.cloud.services.drive.model.About().set("needUpdate", Boolean.FALSE);
            }
        }
    }
}
