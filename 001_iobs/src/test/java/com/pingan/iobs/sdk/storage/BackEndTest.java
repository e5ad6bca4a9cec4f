/*
 * Drives the SDK's upload, download and delete managers against the back end. It checks that bytes
 * come back unchanged and that bad tokens, missing files and unknown buckets get the expected
 * statuses. The bucket, keys, token builders, random files and body reader are inherited.
 */
package com.pingan.iobs.sdk.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pingan.iobs.core.auth.UrlSafeBase64;
import com.pingan.iobs.sdk.auth.GetPolicy;
import com.pingan.iobs.sdk.auth.Mac;
import com.pingan.iobs.sdk.common.Config;
import com.pingan.iobs.sdk.model.Response;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class BackEndTest extends BackEndTestBase {

	private final UploadManager uploadManager = new UploadManager();
	private final DownloadManager downloadManager = new DownloadManager();

	@Test
	void formUploadUnderAKeyDownloadsBack() throws Exception {
		File file = randomFile("form.bin", 5000);
		Response put = uploadManager.put(file, BUCKET, "form.bin", token(BUCKET + ":form.bin"));
		assertTrue(put.isOK(), put.error());
		// The answer's JSON carries the stored key exactly as given.
		assertEquals("form.bin", JsonParser.parseString(put.message()).getAsJsonObject().get("key").getAsString());

		assertArrayEquals(Files.readAllBytes(file.toPath()), body(downloadManager.downloadPublic(BUCKET, "form.bin")));
	}

	@Test
	void uploadWithoutKeyAnswersAKeyThatDownloads() throws Exception {
		File file = randomFile("nokey.bin", 300);
		Response put = uploadManager.put(file, BUCKET, token(BUCKET));
		assertTrue(put.isOK(), put.error());
		JsonObject result = JsonParser.parseString(put.message()).getAsJsonObject();
		String key = result.get("key").getAsString();
		// 32 is the length of an md5 in hex; the key itself was chosen by the back end.
		assertEquals(32, result.get("md5").getAsString().length());

		assertArrayEquals(Files.readAllBytes(file.toPath()), body(downloadManager.download(downloadManager.downloadPublicUrl(BUCKET, key))));
	}

	@Test
	void streamsUploadWithALengthAndThroughATemporaryFile() throws Exception {
		byte[] data = "streamed bytes".getBytes();
		assertTrue(uploadManager.putStream(BUCKET, "s1", new ByteArrayInputStream(data), "s1.txt", token(BUCKET), data.length).isOK());
		// An available() of 0, passed with a length of 0, leaves the upload no size to rely on up
		// front.
		FilterInputStream unknownLength = new FilterInputStream(new ByteArrayInputStream(data)) {
			@Override
			public int available() {
				return 0;
			}
		};
		assertTrue(uploadManager.putStream(BUCKET, "s2", unknownLength, ".txt", token(BUCKET), 0).isOK());

		assertArrayEquals(data, body(downloadManager.downloadPublic(BUCKET, "s1")));
		assertArrayEquals(data, body(downloadManager.downloadPublic(BUCKET, "s2")));
	}

	@Test
	void getUploadKeyAnswersAKey() throws Exception {
		Response response = uploadManager.getUploadKey(token(BUCKET));
		assertTrue(response.isOK(), response.error());
		// 36 is the length of a UUID in its text form.
		assertEquals(36, response.message().length());
		// A token signed with a wrong secret is refused with 401.
		assertEquals(401, uploadManager.getUploadKey(token(BUCKET, 3600, AK, "wrong-secret")).code());
	}

	@Test
	void privateDownloadThroughASignedUrl() throws Exception {
		File file = randomFile("private.bin", 700);
		uploadManager.put(file, BUCKET, "private.bin", token(BUCKET));
		byte[] expected = Files.readAllBytes(file.toPath());

		assertArrayEquals(expected, body(downloadManager.downloadPrivate(BUCKET, "private.bin")));
		Response attached = downloadManager.download(downloadManager.generateSignedUrl(BUCKET, "private.bin", "a.bin"));
		assertEquals("attachment; filename=\"a.bin\"", attached.httpResponse().getFirstHeader("Content-Disposition").getValue());
		assertArrayEquals(expected, body(attached));

		// Swapping the key in a signed URL breaks the signature, and an expires of -10 gives a URL
		// that is already expired; both answer 401.
		String altered = downloadManager.generateSignedUrl(BUCKET, "private.bin").replace("private.bin", "form.bin");
		assertEquals(401, downloadManager.download(altered).code());
		GetPolicy expired = new GetPolicy();
		expired.expires = -10;
		String expiredUrl = expired.makeRequest(downloadManager.downloadPublicUrl(BUCKET, "private.bin"), new Mac(AK, SK));
		assertEquals(401, downloadManager.download(expiredUrl).code());
	}

	@Test
	void aKeyWithASlashUploadsDownloadsPrivatelyAndDeletes() throws Exception {
		File file = randomFile("pic.bin", 900);
		// A key holding '/' needs its own parent folder on the back end and a scope naming the
		// full key.
		assertTrue(uploadManager.put(file, BUCKET, "dir1/pic.bin", token(BUCKET + ":dir1/pic.bin")).isOK());

		assertArrayEquals(Files.readAllBytes(file.toPath()), body(downloadManager.downloadPrivate(BUCKET, "dir1/pic.bin")));
		assertTrue(new DeleteManager().delete(BUCKET, "dir1/pic.bin").isOK());
		// After the delete, the download answers 612, the status for a missing file.
		assertEquals(612, downloadManager.downloadPrivate(BUCKET, "dir1/pic.bin").code());
	}

	@Test
	void deletedFilesAreGone() throws Exception {
		uploadManager.put(randomFile("gone.bin", 10), BUCKET, "gone.bin", token(BUCKET));
		DeleteManager deleteManager = new DeleteManager();
		assertTrue(deleteManager.delete(BUCKET, "gone.bin").isOK());
		// A key holding ':' must still delete, even though an entry that has no ':' is refused.
		uploadManager.put(randomFile("colon.bin", 10), BUCKET, "a:b", token(BUCKET));
		assertTrue(deleteManager.delete(BUCKET, "a:b").isOK());

		assertEquals(612, downloadManager.downloadPublic(BUCKET, "gone.bin").code());
		// Deleting what is already gone gives 612 rather than success.
		assertEquals(612, deleteManager.delete(deleteManager.generateSignedUrl(BUCKET, "gone.bin")).code());
	}

	@Test
	void badUploadTokensAndUnknownBucketsAreRefused() throws Exception {
		File file = randomFile("refused.bin", 10);
		// A scope for another key, -10 where other tokens pass 3600, and an unknown access key
		// each answer 401.
		assertEquals(401, uploadManager.put(file, BUCKET, "refused.bin", token(BUCKET + ":other")).code());
		assertEquals(401, uploadManager.put(file, BUCKET, "refused.bin", token(BUCKET, -10, AK, SK)).code());
		String good = token(BUCKET);
		int sign = good.indexOf(':') + 1;
		// Flips the first character after the first ':', which starts the signature: x becomes y
		// and anything else becomes x, so the character always changes.
		String tampered = good.substring(0, sign) + (good.charAt(sign) == 'x' ? 'y' : 'x') + good.substring(sign + 1);
		assertEquals(401, uploadManager.put(file, BUCKET, "refused.bin", tampered).code());
		assertEquals(401, uploadManager.put(file, BUCKET, "refused.bin", token(BUCKET, 3600, "unknown", SK)).code());
		// An unknown bucket answers 612, like a missing file, and none of the refused uploads was
		// stored.
		assertEquals(612, uploadManager.put(file, "no-bucket", "refused.bin", token("no-bucket")).code());
		assertEquals(612, downloadManager.downloadPublic(BUCKET, "refused.bin").code());
		// A delete entry that decodes to text without ':' is refused with 400.
		assertEquals(400, new DeleteManager().delete(Config.HOST + "/delete/" + UrlSafeBase64.encodeToString("no-colon")).code());

		// An empty token and a null file make put throw IllegalArgumentException instead of
		// answering with a status.
		assertThrows(IllegalArgumentException.class, () -> uploadManager.put(file, BUCKET, "refused.bin", ""));
		assertThrows(IllegalArgumentException.class, () -> uploadManager.put(null, BUCKET, good));
	}
}
