/*
 * Drives HuaweiDriveStorage through a full file cycle under Robolectric. A union id and access
 * token, taken from a parsed HMS sign-in result, are set before login. Upload, listing, download,
 * overwrite, move and delete are then each confirmed through exists2 or the downloaded bytes. Each
 * test uses its own union id. A third test shows that after a failed sign-in, with a token the
 * sign-in did not issue, uploads fail and nothing appears on the drive.
 */
package app.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.hwid.HuaweiIdAuthManager;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.HuaweiAccounts;

/**
 * Huawei Drive sync through the HMS sign-in and Drive stand-ins (a local folder per account).
 */
@RunWith(RobolectricTestRunner.class)
public class HuaweiDriveStorageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void signedInUploadListDownloadDelete() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // HuaweiAccounts.signIn builds the result intent that the HMS parser turns into a Task; a
        // successful Task carries the union id and token used below.
        Task<AuthHuaweiId> signIn = HuaweiIdAuthManager.parseAuthResultFromIntent(HuaweiAccounts.signIn("union-1"));
        assertTrue(signIn.isSuccessful());
        HuaweiDriveStorage drive = new HuaweiDriveStorage();
        drive.setUnionId(signIn.getResult().getUnionId());
        drive.setAccessToken(signIn.getResult().getAccessToken());
        // Both values are set before login, which is expected to return 0 on success.
        assertEquals(0, drive.login(context));
        assertTrue(drive.isConnected(context));

        File local = tmp.newFile("a.ncc");
        byte[] first = "first".getBytes(StandardCharsets.UTF_8);
        Files.write(local.toPath(), first);
        // Remote paths are relative and slash-separated; the notes folder is never created first,
        // so upload has to succeed without it.
        assertTrue(drive.upload("notes/a.ncc", local));
        assertTrue(drive.exists2("notes/a.ncc"));

        List<String> paths = new ArrayList<>();
        for (NetItem item : drive.listChildren("notes")) {
            paths.add(item.getPath());
        }
        assertTrue(paths.toString(), paths.contains("notes/a.ncc"));

        // The back folder does not exist yet, so download is expected to create the parent folder.
        File back = new File(tmp.getRoot(), "back/a.ncc");
        assertTrue(drive.download("notes/a.ncc", back));
        assertArrayEquals(first, Files.readAllBytes(back.toPath()));

        // Re-uploading to the same path must replace the content; the download is compared byte
        // for byte with the new body.
        byte[] second = "second, longer".getBytes(StandardCharsets.UTF_8);
        Files.write(local.toPath(), second);
        assertTrue(drive.upload("notes/a.ncc", local));
        assertTrue(drive.download("notes/a.ncc", back));
        assertArrayEquals(second, Files.readAllBytes(back.toPath()));

        assertTrue(drive.delete2("notes/a.ncc"));
        assertFalse(drive.exists2("notes/a.ncc"));
    }

    @Test
    public void renamedFileLeavesOldPath() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HuaweiDriveStorage drive = new HuaweiDriveStorage();
        drive.setUnionId("union-3");
        // The token comes from a successful sign-in for the same union id, but the union id itself
        // is set directly.
        drive.setAccessToken(HuaweiIdAuthManager.parseAuthResultFromIntent(HuaweiAccounts.signIn("union-3")).getResult().getAccessToken());
        assertEquals(0, drive.login(context));

        File local = tmp.newFile("c.ncc");
        Files.write(local.toPath(), "c".getBytes(StandardCharsets.UTF_8));
        assertTrue(drive.upload("notes/c.ncc", local));
        assertTrue(drive.exists2("notes/c.ncc"));

        // The move is checked from both sides: the old path must be gone as well as the new one
        // present.
        assertTrue(drive.move("notes/c.ncc", "notes/d.ncc"));
        assertFalse(drive.exists2("notes/c.ncc"));
        assertTrue(drive.exists2("notes/d.ncc"));
    }

    @Test
    public void noSignInNoDrive() throws Exception {
        // An empty intent carries no sign-in result, so parsing fails with SIGN_IN_FAILED.
        Task<AuthHuaweiId> signIn = HuaweiIdAuthManager.parseAuthResultFromIntent(new Intent());
        assertFalse(signIn.isSuccessful());
        assertEquals(HuaweiIdAuthManager.SIGN_IN_FAILED, ((ApiException) signIn.getException()).getStatusCode());

        HuaweiDriveStorage drive = new HuaweiDriveStorage();
        drive.setUnionId("union-2");
        drive.setAccessToken("not-a-token");
        // The login result is not asserted here; the test checks only that later calls fail.
        drive.login(RuntimeEnvironment.getApplication());
        File local = tmp.newFile("b.ncc");
        Files.write(local.toPath(), new byte[] {1, 2, 3});
        // upload reports failure by returning false rather than throwing, and exists2 confirms the
        // file did not reach the drive.
        assertFalse(drive.upload("notes/b.ncc", local));
        assertFalse(drive.exists2("notes/b.ncc"));
    }
}
