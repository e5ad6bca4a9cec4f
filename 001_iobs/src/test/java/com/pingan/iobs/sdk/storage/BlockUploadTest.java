/*
 * Drives the SDK's block upload against the running back end, with Config sizes shrunk so files of
 * a few kilobytes span several blocks. The tests cover a multi-block round trip, and resuming from
 * a record file left by a refused run. They also check that a file changed after a failed run is
 * uploaded afresh, and that mkfile checks the md5 sent over raw HTTP. Config is static and shared,
 * so the original sizes are kept in fields and restored after each test.
 */
package com.pingan.iobs.sdk.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pingan.iobs.core.service.FileService;
import com.pingan.iobs.sdk.common.Config;
import com.pingan.iobs.sdk.common.IOBSException;
import com.pingan.iobs.sdk.model.Response;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BlockUploadTest extends BackEndTestBase {

	/**
	 * Field initialisers run when the instance is built, before smallBlocks, so these hold the
	 * sizes in force before this test changed them.
	 */
	private final int blockSize = Config.BLOCK_SIZE;
	private final int sliceSize = Config.SLICE_SIZE;
	private final int putThreshold = Config.PUT_THRESHOLD;

	@BeforeEach
	void smallBlocks() {
		// At these sizes a 2650-byte file covers blocks of 1000, 1000 and 650 bytes, and a
		// 2100-byte file blocks of 1000, 1000 and 100.
		Config.BLOCK_SIZE = 1000;
		Config.SLICE_SIZE = 300;
		Config.PUT_THRESHOLD = 1000;
	}

	@AfterEach
	void restoreBlocks() {
		Config.BLOCK_SIZE = blockSize;
		Config.SLICE_SIZE = sliceSize;
		Config.PUT_THRESHOLD = putThreshold;
	}

	@Test
	void aLargeFileUploadsInBlocksAndDownloadsBack() throws Exception {
		String key = "big/" + UUID.randomUUID();
		File file = randomFile("big file.bin", 2650);
		Response put = new UploadManager().put(file, BUCKET, key, token(BUCKET + ":" + key));
		assertTrue(put.isOK(), put.error());

		assertArrayEquals(Files.readAllBytes(file.toPath()), body(new DownloadManager().downloadPublic(BUCKET, key)));
	}

	@Test
	void aRefusedRunLeavesARecordThatTheNextRunFinishes() throws Exception {
		String key = "resume/" + UUID.randomUUID();
		File file = randomFile("resume.bin", 2100);
		// The expected record name joins the bucket with the URL-encoded key, size and
		// modification time, so a changed file maps to another record.
		File record = new File(System.getProperty("java.io.tmpdir") + File.separator + "iobs",
				BUCKET + "_" + URLEncoder.encode(key + "_2100_" + file.lastModified(), StandardCharsets.UTF_8) + ".json");
		UploadManager uploadManager = new UploadManager();

		// A token scoped to BUCKET:other does not match the key, so the server refuses the upload,
		// but the record must still be written.
		assertThrows(IOBSException.class, () -> uploadManager.put(file, BUCKET, key, token(BUCKET + ":other")));
		assertTrue(record.isFile());
		assertTrue(uploadManager.put(file, BUCKET, key, token(BUCKET + ":" + key)).isOK());
		// A finished upload must remove its record.
		assertFalse(record.exists());

		assertArrayEquals(Files.readAllBytes(file.toPath()), body(new DownloadManager().downloadPublic(BUCKET, key)));
	}

	@Test
	void aChangedFileDoesNotResumeTheRecordOfAFailedRun() throws Exception {
		String key = "changed-" + UUID.randomUUID();
		File file = randomFile("changed.bin", 2100);
		// A directory already occupying block two's storage path makes the first run fail partway
		// through.
		File blockTwo = Paths.get("target", "test-nas", BUCKET, key, "2").toFile();
		assertTrue(blockTwo.mkdirs());
		UploadManager uploadManager = new UploadManager();

		assertThrows(IOBSException.class, () -> uploadManager.put(file, BUCKET, key, token(BUCKET + ":" + key)));
		// Removing it lets the second run store block two.
		assertTrue(blockTwo.delete());
		// Same length as before but different bytes, so only the content and modification time
		// change; a matching download shows stale blocks were not reused.
		byte[] changed = new byte[2100];
		Files.write(file.toPath(), changed);
		assertTrue(uploadManager.put(file, BUCKET, key, token(BUCKET + ":" + key)).isOK());

		assertArrayEquals(changed, body(new DownloadManager().downloadPublic(BUCKET, key)));
	}

	@Test
	void mkfileWithAWrongMd5IsRefused() throws Exception {
		String token = token(BUCKET);
		HttpClient http = HttpClient.newHttpClient();
		byte[] block = "one block".getBytes();
		// Uploads one block straight over HTTP, without the SDK, and expects it reported as block
		// 1, slice 1, not yet over.
		HttpResponse<String> mkblk = http.send(HttpRequest.newBuilder(URI.create(Config.HOST + "/mkblk/" + BUCKET + "/md5/1?token=" + token))
				.POST(HttpRequest.BodyPublishers.ofByteArray(block)).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals("{\"blockId\":1,\"sliceId\":1,\"isUploadOver\":false}", mkblk.body());

		FileService fileService = new FileService();
		// The expected md5 is MD5 applied twice: first to the block, then to the bytes of the
		// resulting string.
		String right = fileService.MD5(fileService.MD5(block).getBytes());
		String mkfile = Config.HOST + "/mkfile/" + BUCKET + "/md5?token=" + token + "&fileSize=9&fileName=md5.bin&md5=";
		// Swapping the first character for "0" yields a wrong md5, which must be answered with
		// 400.
		assertEquals(400, http.send(HttpRequest.newBuilder(URI.create(mkfile + "0" + right.substring(1))).POST(HttpRequest.BodyPublishers.noBody()).build(),
				HttpResponse.BodyHandlers.ofString()).statusCode());
		assertEquals(200, http.send(HttpRequest.newBuilder(URI.create(mkfile + right)).POST(HttpRequest.BodyPublishers.noBody()).build(),
				HttpResponse.BodyHandlers.ofString()).statusCode());
	}
}
